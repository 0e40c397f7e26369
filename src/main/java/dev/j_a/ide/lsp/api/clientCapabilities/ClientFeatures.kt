/*
 * Names client features with a test on ClientCapabilities, so that `feature in capabilities`
 * answers whether the client offers it.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client's capabilities may offer a server. */
class ClientFeature(private val name: String, val isOffered: (ClientCapabilities) -> Boolean) {
    override fun toString() = name
}

operator fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isOffered(this)

/** The client features that the library's features need. */
object ClientFeatures {
    object TextDocument {
        /**
         * Any non-null rename section offers it, whatever its fields hold; without a text document
         * section it isn't offered.
         */
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
        val codeAction = ClientFeature("textDocument.codeAction") { it.textDocument?.codeAction != null }
        val typeHierarchy = ClientFeature("textDocument.typeHierarchy") { it.textDocument?.typeHierarchy != null }
    }

    object Window {
        /**
         * A present window section isn't enough here: only an explicit true offers it, so null or
         * false means not offered.
         */
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
    }
}
