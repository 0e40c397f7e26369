// Stands in for the IntelliJ Platform's intention action: what the intention menu at the caret lists
// by its text, and runs when it is chosen.
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * The platform's interface also declares getFamilyName.
 */
interface IntentionAction {
    fun getText(): String

    fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean

    fun invoke(project: Project, editor: Editor?, file: PsiFile?)
}
