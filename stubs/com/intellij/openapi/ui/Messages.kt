// Stands in for the IntelliJ Platform's message dialogs: each prints what it would show, and reads
// the user's answer from standard input, a line an answer; the end of the input cancels.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import java.io.ByteArrayOutputStream
import javax.swing.Icon

object Messages {
    @JvmStatic
    fun getErrorIcon(): Icon = NamedIcon("error")

    @JvmStatic
    fun getWarningIcon(): Icon = NamedIcon("warning")

    @JvmStatic
    fun getInformationIcon(): Icon = NamedIcon("information")

    @JvmStatic
    fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) =
        println("[dialog $icon] $title: $message")

    /** Answers the line typed, the [initialValue] for an empty line, or null when cancelled. */
    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?): String? {
        println("[input] $title: $message [$initialValue]")
        return readAnswer()?.ifEmpty { initialValue }
    }

    /** Answers the index of the option whose number, from 1, is typed, or -1 when cancelled. */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        println("[dialog $icon] $title: $message")
        options.forEachIndexed { index, option -> println("  ${index + 1}. $option") }
        return readAnswer()?.toIntOrNull()?.minus(1)?.takeIf { it in options.indices } ?: -1
    }

    /**
     * The initial value is ignored, and the first value is numbered 1.
     */
    @JvmStatic
    fun showChooseDialog(project: Project?, message: String, title: String, icon: Icon?, values: Array<String>, initialValue: String?): Int =
        showDialog(project, message, title, values, 0, icon)
}

/** Reads the user's answer: a line of standard input, or null at its end. */
fun readAnswer(): String? {
    val line = ByteArrayOutputStream()
    while (true) {
        val b = System.`in`.read()
        if (b == -1 && line.size() == 0) return null
        if (b == -1 || b == '\n'.code) return line.toString(Charsets.UTF_8).trimEnd('\r')
        line.write(b)
    }
}

private class NamedIcon(private val name: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = name
}
