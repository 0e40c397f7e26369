package dev.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Sends a code action request with [params] to the text document service of the given
 * [SuspendingLanguageServer].
 */
internal class CodeActionRequest(private val params: CodeActionParams) {
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<Either<Command, CodeAction>> =
        server.textDocumentService().codeAction(params)
}
