// Stands in for the IntelliJ Platform's modal progress: the action runs in the background while the
// EDT keeps serving its events, as it does under a modal progress dialog.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    val result = CoroutineScope(Dispatchers.Default).async(block = action)
    val application = ApplicationManager.getApplication()
    if (application.isDispatchThread) application.pumpEventsUntil { result.isCompleted }
    return runBlocking { result.await() }
}
