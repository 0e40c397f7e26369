package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/**
 * Told that a server asks the editors to refresh what it provides, for one document or, without a
 * uri, for all: every subscriber is told first, then each is told that all have been.
 */
interface LanguageServerRefreshListener {
    /**
     * Both callbacks do nothing by default, so a subscriber overrides only what it needs. A null
     * uri stands for every document.
     */
    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    /** What the server refreshes. */
    enum class EditorRefreshReason {
        TextDocumentPushDiagnostics,
        SemanticTokens,
        CodeLenses,
        InlayHints,
        InlayValues,
        WorkspaceDiagnostics,
    }

    companion object {
        val TOPIC = Topic.create("language server refresh", LanguageServerRefreshListener::class.java)
    }
}
