// Stands in for the IntelliJ Platform's editor and document: a document is text in memory, with its
// lines and a writable flag; an editor shows it with a caret at an offset.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

class Editor(val document: Document, val project: Project?) {
    val caretModel = CaretModel()
}

class CaretModel {
    var offset = 0
}

class Document(text: CharSequence) {
    private val chars = StringBuilder(text)
    private var readOnly = false

    val text: String get() = chars.toString()
    val charsSequence: CharSequence get() = text
    val textLength: Int get() = chars.length
    val lineCount: Int get() = chars.count { it == '\n' } + 1
    val isWritable: Boolean get() = !readOnly

    fun setReadOnly(isReadOnly: Boolean) {
        readOnly = isReadOnly
    }

    fun getLineNumber(offset: Int): Int = (0 until offset).count { chars[it] == '\n' }

    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        repeat(line) { offset = chars.indexOf("\n", offset) + 1 }
        return offset
    }

    fun getLineEndOffset(line: Int): Int =
        chars.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) chars.length else it }

    /**
     * Only the read-only flag is checked here, while the platform's document also needs a write
     * action.
     */
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        if (readOnly) throw ReadOnlyModificationException(this, null)
        chars.replace(startOffset, endOffset, s.toString())
    }
}

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)
