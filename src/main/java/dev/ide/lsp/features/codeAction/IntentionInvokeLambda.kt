package dev.ide.lsp.features.codeAction

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Runs the placeholder intention's suspending logic for the given project, file and editor. */
internal class IntentionInvokeLambda(
    private val intention: LanguageServerPlaceholderIntention,
    private val project: Project,
    private val file: PsiFile,
    private val editor: Editor,
) {
    suspend operator fun invoke() {
        intention.invokeSuspending(project, file, editor)
    }
}
