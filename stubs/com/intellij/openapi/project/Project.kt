// Stands in for the IntelliJ Platform's project: a folder, its message bus and its services, which
// are disposed when the project closes.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: String) : Disposable {
    val messageBus = MessageBus()
    private val services = ConcurrentHashMap<Class<*>, Any>()

    /**
     * Builds any class with a Project constructor, registered or not.
     */
    fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(
        services.computeIfAbsent(serviceClass) { serviceClass.getConstructor(Project::class.java).newInstance(this) }
    )

    /** Closes the project. */
    override fun dispose() = services.values.forEach { (it as? Disposable)?.dispose() }
}

interface DumbAware
