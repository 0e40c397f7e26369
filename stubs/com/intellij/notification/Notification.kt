// Stands in for the IntelliJ Platform's notifications: a notification prints its group, type, title
// and content when it is shown.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class NotificationGroupManager {
    fun getNotificationGroup(groupId: String) = NotificationGroup(groupId)

    companion object {
        @JvmStatic
        fun getInstance() = NotificationGroupManager()
    }
}

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) = println("[notification $groupId $type] $title: $content")
}
