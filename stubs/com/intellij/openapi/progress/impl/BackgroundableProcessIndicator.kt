// Stands in for the IntelliJ Platform's background progress in the status bar: from its start, each
// change of the progress's title, message and percentage is printed on the EDT, as it stood then.
package com.intellij.openapi.progress.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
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
    /** Null until the progress starts. */
    private var running: Boolean? = null

    fun start() {
        running = true
        repaint()
    }

    fun stop() {
        running = false
        repaint()
    }

    @Synchronized
    private fun repaint() {
        val running = running ?: return
        val percentage = fraction?.let { " ${(it * 100).roundToInt()}%" }.orEmpty()
        val line = "[progress] $title: ${text2.orEmpty()}$percentage${if (running) "" else " (done)"}"
        ApplicationManager.getApplication().invokeLater { println(line) }
    }
}
