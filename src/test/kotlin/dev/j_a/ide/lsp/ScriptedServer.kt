/*
 * Runs a real language server process whose behaviour the test itself scripts. The descriptor that
 * Fixture registers launches this JVM on main, which connects back to a loopback socket the
 * Fixture opened and relays its standard streams over it. On the test's side an lsp4j launcher
 * serves a ScriptedServer on that socket, so the library talks to the test's object through the
 * process. Tests override documents or workspace to script answers and read what the client sent
 * from the futures. onEdt and console run IDE code on the EDT and feed and capture standard input
 * and output.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.*
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import kotlin.concurrent.thread

/**
 * A language server that each test scripts by overriding what it answers; it keeps what it is told.
 * The library starts it as a process, [main], that relays its standard streams to the test's socket.
 */
open class ScriptedServer(val capabilities: ServerCapabilities = ServerCapabilities()) : LanguageServer, LanguageClientAware {
    /**
     * Set by connect once the launcher exists; overrides that call back into the client use this
     * proxy.
     */
    lateinit var client: LanguageClient
    /**
     * Set by the Fixture's accept thread; exit uses it, so it must be set before exit arrives.
     */
    lateinit var connection: Socket
    /**
     * A CompletableFuture keeps its first value, so tests see the first initialize and the first
     * opened document.
     */
    val initialized = CompletableFuture<InitializeParams>()
    val opened = CompletableFuture<TextDocumentItem>()
    val exited = CompletableFuture<Unit>()

    override fun connect(client: LanguageClient) {
        this.client = client
    }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        initialized.complete(params)
        return completedFuture(InitializeResult(capabilities, ServerInfo("scripted")))
    }

    override fun shutdown(): CompletableFuture<Any> = completedFuture(null)

    override fun exit() {
        exited.complete(Unit)
        // Ending the socket's output makes the relay's copy from the socket reach end of stream,
        // so its main returns and the process ends.
        connection.shutdownOutput()
    }

    override fun getTextDocumentService(): TextDocumentService = documents
    override fun getWorkspaceService(): WorkspaceService = workspace

    /**
     * Open so a test's subclass can swap in its own services; the getters above read them on each
     * call.
     */
    open val documents: TextDocumentService = Documents()
    open val workspace: WorkspaceService = Workspace()

    /**
     * Inner so that overrides can reach client and the enclosing server's futures.
     */
    open inner class Documents : TextDocumentService {
        override fun didOpen(params: DidOpenTextDocumentParams) {
            opened.complete(params.textDocument)
        }

        override fun didChange(params: DidChangeTextDocumentParams) {}
        override fun didClose(params: DidCloseTextDocumentParams) {}
        override fun didSave(params: DidSaveTextDocumentParams) {}
    }

    open inner class Workspace : WorkspaceService {
        override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
        override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}
    }
}

/** Relays standard input to the test's socket on the port args[0], and the socket to standard output. */
fun main(args: Array<String>) {
    // args[0] is the port of the Fixture's server socket.
    val socket = Socket(InetAddress.getLoopbackAddress(), args[0].toInt())
    // A daemon thread, so it does not keep the process alive once the socket side ends.
    thread(isDaemon = true) { System.`in`.copyTo(socket.getOutputStream()) }
    // Writes straight to the process's standard output descriptor and returns once the server
    // shuts its output down.
    socket.getInputStream().copyTo(FileOutputStream(FileDescriptor.out))
}

/** A project on a new folder that holds [fileName] with [text]; the file is open, which started [server]. */
class Fixture(
    val server: ScriptedServer,
    text: String,
    fileName: String = "a.txt",
    customization: ClientCustomization = ClientCustomization(),
) : AutoCloseable {
    /**
     * Each Fixture gets its own folder, so tests share no files.
     */
    val folder: Path = Files.createTempDirectory("lsp")
    val file: VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(folder.resolve(fileName), text))!!
    val project = Project(folder.toString())
    val editor: Editor
    /**
     * single() throws unless exactly one configuration exists, so read it only while the server
     * runs.
     */
    val configuration get() = LanguageServerManager.getInstance(project).findServerConfigurations { true }.single()

    init {
        // Port 0 takes any free port; a backlog of 1 is enough for the one relay connection.
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // Accepts the relay's single connection, then serves the server on its streams.
            server.connection = socket.accept()
            val launcher = LSPLauncher.createServerLauncher(server, server.connection.getInputStream(), server.connection.getOutputStream())
            server.connect(launcher.remoteProxy)
            launcher.startListening()
        }
        LanguageServerManager.getInstance(project).register(object : LanguageServerDescriptor<LanguageServer>("scripted", LanguageServer::class.java) {
            // Rejects only the extension "skip".
            override fun isSupported(file: VirtualFile) = file.extension != "skip"
            override fun createCommandLine(project: Project) =
                listOf(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                    "dev.j_a.ide.lsp.ScriptedServerKt", socket.localPort.toString())
            override val clientCustomization = customization
        })
        // Opening the editor on the EDT is what starts the server.
        editor = onEdt { FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, 0), true)!! }
    }

    /**
     * Disposing the project shuts the server down, as LanguageServerManagerTest checks.
     */
    override fun close() = project.dispose()
}

fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    // invokeAndWait returns nothing, so the value or exception is captured here and rethrown on
    // the calling thread.
    ApplicationManager.getApplication().invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

/** Runs [block] with [answers] typed on standard input, and answers what it printed, once the EDT has shown it. */
fun console(vararg answers: String, block: () -> Unit): String {
    val output = ByteArrayOutputStream()
    val (stdout, stdin) = System.out to System.`in`
    System.setOut(PrintStream(output, true))
    // Each answer ends with a newline, so console("2") reads as "2\n"; with no answers the input
    // is empty.
    System.setIn(answers.joinToString("") { "$it\n" }.byteInputStream())
    try {
        block()
        // Waits for the EDT to finish queued work so what it prints lands in output.
        onEdt {}
    } finally {
        // Restored in finally so a failing block does not leave the streams redirected.
        System.setOut(stdout)
        System.setIn(stdin)
    }
    return output.toString()
}
