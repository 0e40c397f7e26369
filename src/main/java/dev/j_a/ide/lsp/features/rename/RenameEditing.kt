package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.openapi.editor.Editor
import com.intellij.refactoring.RefactoringBundle
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/** Starts linked editing of the target's ranges in [editor]: what the user types into one goes into all. */
fun startLinkedEditing(editor: Editor, target: LinkedEditingRangeTarget) {
    val project = editor.project ?: return
    // Without an editor project, or a server whose id matches the target, nothing starts.
    val server = LanguageServerManager.getInstance(project).findServerConfigurations { it.id == target.serverId }.firstOrNull() ?: return
    // The ranges came from that server, so they are converted with its position encoding.
    val segments = target.ranges.ranges.map { rangeToTextRange(server.positionEncoding, editor.document, it) }
    TemplateManager.getInstance(project).startTemplate(editor, Template(segments))
}

/** Shows at the editor why nothing was renamed: the server's [error], or that no server renames what is at the caret. */
fun showRenameFailure(editor: Editor, error: ResponseErrorException?) {
    // The server's message is escaped because the hint renders HTML. A null message becomes empty
    // text.
    val message = error?.let { MarkupEscaping.escapeForHtml(it.message.orEmpty()) }
        ?: RefactoringBundle.message("error.wrong.caret.position.symbol.to.rename")
    HintManager.getInstance().showErrorHint(editor, message)
}
