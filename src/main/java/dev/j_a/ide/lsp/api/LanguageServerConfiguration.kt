package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ServerProvider
import dev.ide.lsp.impl.ServerRequestCoroutine
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * A running language server as the library's features see it: its project and descriptor, what it
 * answered when it was initialized, and the requests sent to it.
 */
class LanguageServerConfiguration<T : LanguageServer> internal constructor(
    val project: Project,
    val descriptor: LanguageServerDescriptor<T>,
    val serverInfo: ServerInfo?,
    val positionEncoding: PositionEncoding,
    val capabilities: ServerCapabilities,
    private val clientCapabilities: ClientCapabilities,
    private val capabilitiesStore: ServerCapabilitiesStore,
    val serverProvider: ServerProvider,
) {
    /**
     * The id is the descriptor's, and the manager runs one server per descriptor. Each push
     * replaces the whole list of diagnostics for its document, so an empty push clears them. A
     * feature counts as supported when the server has registered its method, whatever documents
     * the registration names.
     */
    val id: String get() = descriptor.id

    /** The diagnostics that the server pushed last, by document. */
    val pushedDiagnostics = ConcurrentHashMap<DocumentUri, List<Diagnostic>>()

    /**
     * Whether the server supports [feature] for [file], in its capabilities or by registering it
     * dynamically, and the client offers [clientFeature].
     */
    fun isSupported(file: VirtualFile, feature: ServerFeature, clientFeature: ClientFeature?): Boolean =
        descriptor.isSupported(file) && (clientFeature == null || clientFeature in clientCapabilities) &&
            (feature.isProvided(capabilities) || capabilitiesStore.isRegistered(feature.method))

    /** Sends the request that [request] makes of the server, and answers the server's result. */
    @Suppress("UNCHECKED_CAST")
    suspend fun <R> sendRequestAsync(request: (LanguageServer) -> CompletableFuture<R>): R =
        ServerRequestCoroutine(serverProvider, null, request)() as R
}
