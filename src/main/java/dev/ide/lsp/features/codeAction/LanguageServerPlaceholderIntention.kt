/*
 * Gives the language servers' code actions one entry in the intention menu. The entry is available
 * only while a running server supports code actions for the file. Invoking it runs
 * IntentionInvokeLambda under a blocking modal progress. In invokeSuspending, each supporting
 * server is asked for actions at the caret, with positions in that server's own encoding. All the
 * answers go into one list, whose titles the user picks from. The pick is then applied on the
 * server that offered it: a bare command runs on the server, and a code action applies its edit in
 * a write command before running its command.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.ServerActionCoroutine
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * Stands in the intention menu for the code actions of the language servers, which are known only
 * once the servers answer: invoked, it requests the actions at the caret, lists them by title, and
 * applies the one chosen.
 */
class LanguageServerPlaceholderIntention : IntentionAction {
    override fun getText() = LanguageServerMessageBundle.i18n("codeAction.placeholder")

    /**
     * With no running server that supports code actions for the file, in both its capabilities and
     * the client's features, the entry is hidden, even though a server could answer later.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) =
        editor != null && file != null && findServers(project, file.virtualFile).isNotEmpty()

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // Null editor or file makes invoke do nothing, matching the check in isAvailable.
        if (editor == null || file == null) return
        // The progress is modal and blocks the caller until the work ends, and it carries the same
        // title as the entry.
        runWithModalProgressBlocking(project, getText()) { IntentionInvokeLambda(this@LanguageServerPlaceholderIntention, project, file, editor)() }
    }

    /**
     * Each action is tagged with its server, so the dialog's index maps straight into one combined
     * list across all servers.
     */
    suspend fun invokeSuspending(project: Project, file: PsiFile, editor: Editor) {
        val uri = DocumentUri.of(file.virtualFile)
        // Servers are asked one after another, and each computes its own caret and line ranges
        // inside a read action, since encodings can differ between servers.
        val actions = findServers(project, file.virtualFile).flatMap { server ->
            val (caret, line) = readAction { caretAndLineRanges(server, editor) }
            // the server fixes the diagnostics that the context names: those on the caret's line
            val diagnostics = server.pushedDiagnostics[uri].orEmpty().filter { it.range.start <= line.end && line.start <= it.range.end }
            val params = CodeActionParams(uri.asIdentifier(), caret, CodeActionContext(diagnostics))
            CodeActionRequest(params)(server.serverProvider.server).map { server to it }
        }
        // The left side is a Command and the right a CodeAction; both carry a title, and the
        // titles keep the order of actions.
        val titles = actions.map { (_, action) -> if (action.isLeft) action.left.title else action.right.title }
        // The dialog is shown on the EDT, while the requests before it run outside.
        val chosen = withContext(Dispatchers.EDT) {
            Messages.showChooseDialog(project, getText(), getText(), null, titles.toTypedArray(), null)
        }
        // A cancelled dialog gives a negative index, which getOrNull turns into a plain return, as
        // it does for any index out of range.
        val (server, action) = actions.getOrNull(chosen) ?: return
        if (action.isLeft) executeCommand(server, action.left) else apply(server, action.right)
    }

    /** Applies the action's edit, then runs its command; an action with neither is resolved first, where the server resolves them. */
    private suspend fun apply(server: LanguageServerConfiguration<*>, codeAction: CodeAction) {
        // Resolving needs an action with neither edit nor command, and resolveProvider set in the
        // code action options; a capability given as plain true (the left side) never resolves.
        val resolvable = codeAction.edit == null && codeAction.command == null &&
            server.capabilities.codeActionProvider?.right?.resolveProvider == true
        val action = if (resolvable) server.serverProvider.server.textDocumentService().resolveCodeAction(codeAction) else codeAction
        // The edit's positions are in the server's encoding, and the changes form one command
        // named by the action's title.
        action.edit?.let { edit ->
            writeCommandAction(server.project, action.title) { WorkspaceEditApplier.applyEdit(server.positionEncoding, edit) }
        }
        // The command runs after the edit, so it sees the edited documents.
        action.command?.let { executeCommand(server, it) }
    }

    /** Runs the command on the server, which applies its edits through the client. */
    private suspend fun executeCommand(server: LanguageServerConfiguration<*>, command: Command) {
        // The command's name and arguments are passed on unchanged.
        val params = ExecuteCommandParams(command.command, command.arguments)
        ServerActionCoroutine({ send(params) { it.workspaceService.executeCommand(params) } }, server.serverProvider)()
    }

    /**
     * Only running servers count, and each must support codeAction on the server side and the
     * client side.
     */
    private fun findServers(project: Project, file: VirtualFile) = LanguageServerManager.getInstance(project)
        .findServerConfigurations { it.isSupported(file, ServerFeatures.TextDocument.codeAction, ClientFeatures.TextDocument.codeAction) }

    /** The empty range at the caret, and the range of the caret's line. */
    private fun caretAndLineRanges(server: LanguageServerConfiguration<*>, editor: Editor): Pair<Range, Range> {
        val document = editor.document
        val encoding = server.positionEncoding
        // The caret offset is turned into a line and character in this server's encoding.
        val caret = encoding.toPosition(document, editor.caretModel.offset)
        val line = document.getLineNumber(editor.caretModel.offset)
        val lineStart = encoding.toPosition(document, document.getLineStartOffset(line))
        // The line's end offset excludes its line break, so for the line "abc" the range runs from
        // character 0 to 3.
        return Range(caret, caret) to Range(lineStart, encoding.toPosition(document, document.getLineEndOffset(line)))
    }

    /**
     * Orders positions by line, then by character, which gives the overlap test on diagnostics an
     * order for lsp4j positions.
     */
    private operator fun Position.compareTo(other: Position) = compareValuesBy(this, other, { it.line }, { it.character })
}
