package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A feature that a server provides in its capabilities, or by registering its [method] dynamically. */
class ServerFeature(val method: String, val isProvided: (ServerCapabilities) -> Boolean)

/** The server features that the library's features use. */
object ServerFeatures {
    object TextDocument {
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.isEnabled() }
        /**
         * Only the options form with prepareProvider true counts. A plain true renameProvider does
         * not offer prepareRename.
         */
        val prepareRename = ServerFeature("textDocument/prepareRename") { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.isEnabled() }
        val codeAction = ServerFeature("textDocument/codeAction") { it.codeActionProvider.isEnabled() }
        val typeHierarchy = ServerFeature("textDocument/prepareTypeHierarchy") { it.typeHierarchyProvider.isEnabled() }
    }
}

/**
 * Enabled as an options object (right) or as a true boolean. Null or false means the feature isn't
 * provided.
 */
private fun Either<Boolean, *>?.isEnabled() = this != null && (isRight || left)
