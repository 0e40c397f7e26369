/*
 * Keeps descriptors in a copy-on-write list and running servers in a map keyed by descriptor. A
 * file-opened listener starts the matching servers lazily and sends didOpen. A diagnostics
 * listener stores each push on its server's configuration. Starting a server launches its process,
 * wires it to lsp4j, runs the initialize/initialized handshake and builds the configuration.
 * Disposing stops each server.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ClientCapabilitiesBuilder
import dev.ide.lsp.impl.IdeLanguageClientImpl
import dev.ide.lsp.impl.ServerHolder
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.toLanguageClient
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Keeps the project's running language servers. When the host opens a file, it starts the server of
 * each handed-in descriptor that supports the file, unless it runs already, and opens the file on it.
 * When the project closes, it shuts the servers down.
 */
class LanguageServerManager(private val project: Project) : Disposable {
    /**
     * openFile iterates over a snapshot of this list, so a registration during that loop does not
     * disturb it.
     */
    private val descriptors = CopyOnWriteArrayList<LanguageServerDescriptor<*>>()
    /**
     * At most one running server per descriptor.
     */
    private val servers = ConcurrentHashMap<LanguageServerDescriptor<*>, RunningServer>()

    init {
        project.messageBus.connect().apply {
            subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) = openFile(file)
            })
            subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
                override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                    // Each push replaces that document's list whole, so an empty push clears it.
                    configuration.pushedDiagnostics[DocumentUri.of(params.uri)] = params.diagnostics
                }
            })
        }
    }

    /** Hands in the descriptor of a server that the files opened from now on may start. */
    fun register(descriptor: LanguageServerDescriptor<*>) {
        // A descriptor registered twice is listed twice, but the map still starts it once, and
        // manage returns false the second time, so no second didOpen is sent.
        descriptors += descriptor
    }

    /** The configurations of the running servers that [predicate] accepts. */
    fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>> =
        servers.values.map { it.configuration }.filter(predicate)

    private fun openFile(file: VirtualFile) {
        for (descriptor in descriptors.filter { it.isSupported(file) }) {
            // computeIfAbsent blocks the opening thread until initialize answers, and a concurrent
            // open of the same descriptor waits rather than starting a second process; a start
            // that throws leaves no entry, so the next open tries again.
            val server = servers.computeIfAbsent(descriptor) { runBlocking { start(it) } }
            // The server is started even for a file with no document; only didOpen is skipped.
            val document = FileDocumentManager.getInstance().getDocument(file) ?: continue
            // manage returns false for a file already managed, so reopening it sends no second
            // didOpen.
            if (server.client.manage(file)) {
                // Sent with version 0 and the document's whole text.
                val item = TextDocumentItem(DocumentUri.of(file).uri, descriptor.getLanguageId(file), 0, document.text)
                server.holder.languageServer.textDocumentService.didOpen(DidOpenTextDocumentParams(item))
            }
        }
    }

    private suspend fun <T : LanguageServer> start(descriptor: LanguageServerDescriptor<T>): RunningServer {
        // The server process runs in the project's base folder.
        val process = ProcessBuilder(descriptor.createCommandLine(project)).directory(File(project.basePath)).start()
        // Stderr is drained into the debug log on a daemon thread, so a full stderr pipe cannot
        // stall the server, and the thread does not keep the JVM alive.
        thread(isDaemon = true) { process.errorStream.bufferedReader().forEachLine(descriptor.serverSupport.logger::debug) }

        val clientCapabilities = ClientCapabilitiesBuilder.buildClientCapabilities()
        val client = IdeLanguageClientImpl(project, descriptor, IntWorkDoneSequence(), clientCapabilities)
        // SupervisorJob keeps a failing child coroutine from cancelling the others.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + RunSafely)
        // The server's stdout is read as incoming messages, and requests go to its stdin.
        val launcher = Launcher.createLauncher(client.toLanguageClient(scope), descriptor.serverInterface, process.inputStream, process.outputStream)
        // Listening starts before initialize is sent; otherwise its answer would never be read.
        launcher.startListening()
        val holder = ServerHolder(launcher.remoteProxy, scope, client)
        client.setServerHolder(holder)

        val params = InitializeParams()
        // Tells the server the client's process id.
        params.processId = ProcessHandle.current().pid().toInt()
        params.capabilities = clientCapabilities
        params.workspaceFolders = client.workspaceFolders()
        val result = holder.languageServer.initialize(params).await()
        // The initialized notification goes out only after initialize has answered, as the
        // protocol orders.
        holder.languageServer.initialized(InitializedParams())

        val configuration = LanguageServerConfiguration(
            project, descriptor, result.serverInfo, PositionEncoding.of(result.capabilities.positionEncoding),
            result.capabilities, clientCapabilities, client.getCapabilitiesStore(), holder,
        )
        client.setConfiguration(configuration)
        return RunningServer(process, client, holder, configuration)
    }

    /** Shuts the servers down. */
    override fun dispose() {
        // Servers stop one after another, and each can hold dispose for about 20 seconds: up to 10
        // for the shutdown answer and up to 10 for the process to exit.
        servers.values.forEach { it.stop() }
        servers.clear()
    }

    private class RunningServer(
        val process: Process,
        val client: IdeLanguageClientImpl,
        val holder: ServerHolder<*>,
        val configuration: LanguageServerConfiguration<*>,
    ) {
        fun stop() {
            client.stopProgressTracking()
            // Shutdown is a request awaited before the exit notification is sent.
            holder.languageServer.shutdown().get(10, TimeUnit.SECONDS)
            holder.languageServer.exit()
            // A process still running after 10 seconds is destroyed.
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroy()
            // The scope is cancelled last, which ends the client's remaining coroutines.
            holder.coroutineScope.cancel()
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
    }
}
