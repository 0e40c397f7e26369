/*
 * Adapts a client written with suspending functions to lsp4j's LanguageClient, whose requests
 * answer CompletableFutures and whose notifications return nothing. toLanguageClient wraps each
 * request in a future, both in the given scope and started undispatched, so each runs on the
 * calling thread until it first suspends. Diagnostics, messages and log messages are launched as
 * coroutines in the same way, while telemetry, progress notifications and traces pass straight
 * through. Requests that have no result answer null.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageClient

/** A language client whose requests are suspending functions; [toLanguageClient] hands it to lsp4j. */
interface LanguageClientAdapter {
    suspend fun registerCapabilities(params: RegistrationParams)
    suspend fun unregisterCapabilities(params: UnregistrationParams)
    suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    /**
     * Not suspending: toLanguageClient calls it directly, outside the scope, so it runs to its end
     * before the call returns.
     */
    fun telemetryEvent(`object`: Any?)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    suspend fun showMessageRequest(requestParams: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun logMessage(params: MessageParams)
    suspend fun workspaceFolders(): List<WorkspaceFolder>
    suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any>
    suspend fun createProgress(params: WorkDoneProgressCreateParams)
    /**
     * Like telemetryEvent, this and logTrace run directly, with no coroutine.
     */
    fun notifyProgress(params: ProgressParams)
    fun logTrace(params: LogTraceParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    /**
     * Serves lsp4j's refreshInlineValues.
     */
    suspend fun refreshInlayValues()
    suspend fun refreshWorkspaceDiagnostics()
}

/**
 * The lsp4j client that runs this adapter's functions in [scope]. Each starts on the thread that reads
 * the server's messages, so they start in the order that the server sent them.
 */
fun LanguageClientAdapter.toLanguageClient(scope: CoroutineScope): LanguageClient {
    // Inside the anonymous object, this would mean the LanguageClient, so the lambdas call the
    // adapter through this name.
    val adapter = this
    // The future carries the block's result or its failure back to lsp4j as the response;
    // undispatched, the block runs here up to its first suspension.
    fun <R> request(block: suspend () -> R) = scope.future(start = CoroutineStart.UNDISPATCHED) { block() }
    fun notification(block: suspend () -> Unit) {
        // No response goes back, so a failure reaches only the scope and whatever exception
        // handler it has.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { block() }
    }

    return object : LanguageClient {
        /**
         * A request with no result completes with null once the adapter returns; the same holds
         * for the other Void requests.
         */
        override fun registerCapability(params: RegistrationParams) = request<Void?> { adapter.registerCapabilities(params); null }
        override fun unregisterCapability(params: UnregistrationParams) = request<Void?> { adapter.unregisterCapabilities(params); null }
        override fun applyEdit(params: ApplyWorkspaceEditParams) = request { adapter.applyWorkspaceEdit(params) }
        override fun telemetryEvent(`object`: Any?) = adapter.telemetryEvent(`object`)
        override fun publishDiagnostics(params: PublishDiagnosticsParams) = notification { adapter.publishDiagnostics(params) }
        override fun showMessage(params: MessageParams) = notification { adapter.showMessage(params) }
        override fun showMessageRequest(params: ShowMessageRequestParams) = request { adapter.showMessageRequest(params) }
        override fun showDocument(params: ShowDocumentParams) = request { adapter.showDocument(params) }
        override fun logMessage(params: MessageParams) = notification { adapter.logMessage(params) }
        override fun workspaceFolders() = request { adapter.workspaceFolders() }
        override fun configuration(params: ConfigurationParams) = request { adapter.workspaceConfiguration(params) }
        override fun createProgress(params: WorkDoneProgressCreateParams) = request<Void?> { adapter.createProgress(params); null }
        /**
         * Runs on the calling thread with no coroutine, so whatever it throws goes to its caller.
         */
        override fun notifyProgress(params: ProgressParams) = adapter.notifyProgress(params)
        override fun logTrace(params: LogTraceParams) = adapter.logTrace(params)
        override fun refreshSemanticTokens() = request<Void?> { adapter.refreshSemanticTokens(); null }
        override fun refreshCodeLenses() = request<Void?> { adapter.refreshCodeLenses(); null }
        override fun refreshInlayHints() = request<Void?> { adapter.refreshInlayHints(); null }
        override fun refreshInlineValues() = request<Void?> { adapter.refreshInlayValues(); null }
        /**
         * The protocol's diagnostic refresh, handed to the workspace diagnostics refresh.
         */
        override fun refreshDiagnostics() = request<Void?> { adapter.refreshWorkspaceDiagnostics(); null }
    }
}
