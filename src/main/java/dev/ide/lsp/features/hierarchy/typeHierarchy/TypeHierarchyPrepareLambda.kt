/*
 * Sends a type hierarchy prepare request for the document and cursor position given at
 * construction, returning the server's items or null. Any IllegalStateException from the request
 * goes through unwrapIllegalState and is rethrown.
 */
package dev.ide.lsp.features.hierarchy.typeHierarchy

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.services.LanguageServer

internal class TypeHierarchyPrepareLambda(
    private val textDocument: TextDocumentIdentifier,
    private val position: Position,
) {

    /**
     * The server is passed per call, so one instance can query different servers for the same
     * location.
     */
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<TypeHierarchyItem>? {
        try {
            return server.textDocumentService().typeHierarchyPrepare(TypeHierarchyPrepareParams(textDocument, position))
        } catch (e: IllegalStateException) {
            throw unwrapIllegalState(e)
        }
    }

    /**
     * Hands back the same exception instance, so the caller sees the original error and stack
     * trace.
     */
    private fun unwrapIllegalState(e: IllegalStateException): IllegalStateException {
        return e
    }
}
