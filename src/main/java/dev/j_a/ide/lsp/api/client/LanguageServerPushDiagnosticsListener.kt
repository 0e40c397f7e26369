package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.PublishDiagnosticsParams

/**
 * Told of the diagnostics that a server pushes for a document: every subscriber receives them first,
 * then each is told that all have.
 */
interface LanguageServerPushDiagnosticsListener {
    /**
     * Both callbacks do nothing by default, so a subscriber overrides only the one it needs.
     */
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        val TOPIC = Topic.create("language server push diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}
