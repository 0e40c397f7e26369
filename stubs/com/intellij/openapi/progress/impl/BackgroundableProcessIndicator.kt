// Stands in for the IntelliJ Platform's background progress in the status bar: as the status bar
// repaints on the EDT, it prints the progress's title, message and percentage once they are set.
package com.intellij.openapi.progress.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

class BackgroundableProcessIndicator(project: Project?, private val title: String, cancellable: Boolean) {
    var text2: String? = null
        set(value) {
            field = value
            repaint()
        }
    var fraction: Double? = null
        set(value) {
            field = value
            repaint()
        }
    private var running = false
    private val repaintScheduled = AtomicBoolean()

    fun start() {
        running = true
        repaint()
    }

    fun stop() {
        running = false
        repaint()
    }

    private fun repaint() {
        if (!repaintScheduled.compareAndSet(false, true)) return
        ApplicationManager.getApplication().invokeLater {
            repaintScheduled.set(false)
            val percentage = fraction?.let { " ${(it * 100).roundToInt()}%" }.orEmpty()
            println("[progress] $title: ${text2.orEmpty()}$percentage${if (running) "" else " (done)"}")
        }
    }
}
