// Stands in for the IntelliJ Platform's live templates, as linked editing uses them: the segments of
// a template are edited together. The stand-in does the typing, which is the user's part: it reads
// the text typed into the first segment from standard input, and types it into every segment.
package com.intellij.codeInsight.template

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.readAnswer
import com.intellij.openapi.util.TextRange

class Template(val segments: List<TextRange>)

class TemplateManager {
    fun startTemplate(editor: Editor, template: Template) {
        val document = editor.document
        println("[linked editing] ${template.segments.map { it.subSequence(document.charsSequence) }}")
        val typed = readAnswer()?.ifEmpty { null } ?: return
        template.segments.sortedByDescending { it.startOffset }
            .forEach { document.replaceString(it.startOffset, it.endOffset, typed) }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = TemplateManager()
    }
}
