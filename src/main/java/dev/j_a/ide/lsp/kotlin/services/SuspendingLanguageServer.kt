/*
 * Turns lsp4j's future-returning server calls into suspending ones: each method passes its params
 * and a lambda that makes the lsp4j call to send, then casts the untyped answer back to the
 * protocol's result type. The casts are unchecked, so the type of a result rests on each lambda
 * matching its declared return type.
 */
package dev.j_a.ide.lsp.kotlin.services

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchySubtypesParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/** A language server whose requests suspend until it answers, each sent through [send]. */
interface SuspendingLanguageServer<T : LanguageServer> {
    val languageServer: T

    /** Sends the request that [handler] makes with [params], and answers the server's result. */
    suspend fun send(params: Any?, handler: (LanguageServer) -> CompletableFuture<*>): Any?

    fun textDocumentService() = SuspendingTextDocumentService(this)
}

/** The text document requests that the library sends to [server]. */
@Suppress("UNCHECKED_CAST")
class SuspendingTextDocumentService(private val server: SuspendingLanguageServer<*>) {
    /**
     * A null answer becomes an empty list.
     */
    suspend fun codeAction(params: CodeActionParams): List<Either<Command, CodeAction>> =
        server.send(params) { it.textDocumentService.codeAction(params) } as List<Either<Command, CodeAction>>? ?: emptyList()

    /**
     * Cast to a non-null CodeAction, so a null answer throws instead of being returned.
     */
    suspend fun resolveCodeAction(action: CodeAction): CodeAction =
        server.send(action) { it.textDocumentService.resolveCodeAction(action) } as CodeAction

    /**
     * Null is kept here; the type hierarchy support moves on to the next server on null and on an
     * empty list alike.
     */
    suspend fun typeHierarchyPrepare(params: TypeHierarchyPrepareParams): List<TypeHierarchyItem>? =
        server.send(params) { it.textDocumentService.prepareTypeHierarchy(params) } as List<TypeHierarchyItem>?

    suspend fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams): List<TypeHierarchyItem>? =
        server.send(params) { it.textDocumentService.typeHierarchySupertypes(params) } as List<TypeHierarchyItem>?

    suspend fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams): List<TypeHierarchyItem>? =
        server.send(params) { it.textDocumentService.typeHierarchySubtypes(params) } as List<TypeHierarchyItem>?
}
