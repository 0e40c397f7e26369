/*
 * Asks a language server for the direct supertypes of the one item given at construction,
 * returning its list or null. An IllegalStateException from the request is rethrown via
 * unwrapIllegalState, which returns that same instance.
 */
package dev.ide.lsp.features.hierarchy.typeHierarchy

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.services.LanguageServer

internal class TypeHierarchySupertypesLambda(
    private val item: TypeHierarchyItem,
) {

    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<TypeHierarchyItem>? {
        try {
            // The item is passed back to the server unchanged, so any server data it carries is
            // kept.
            return server.textDocumentService().typeHierarchySupertypes(TypeHierarchySupertypesParams(item))
        } catch (e: IllegalStateException) {
            throw unwrapIllegalState(e)
        }
    }

    private fun unwrapIllegalState(e: IllegalStateException): IllegalStateException {
        return e
    }
}
