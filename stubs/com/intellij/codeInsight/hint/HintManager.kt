// Stands in for the IntelliJ Platform's editor hints: an error hint prints its text.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

class HintManager {
    fun showErrorHint(editor: Editor, text: String) = println("[hint] $text")

    companion object {
        @JvmStatic
        fun getInstance() = HintManager()
    }
}
