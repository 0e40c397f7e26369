/*
 * Tests the calls a language server makes back into the IDE client: workspace edits, pushed
 * diagnostics and refreshes, messages and message requests, showing documents, folders and
 * settings, progress with partial results, and dynamic registration. Most tests start a Fixture
 * and call the client through the server's remote proxy, so each call crosses the socket as a real
 * server's would, and they wait on futures with a timeout. Effects are observed through project
 * message-bus subscribers or through what the client prints, captured by console. The last test
 * builds the client directly, with no server configuration, to check what it refuses.
 */
package dev.j_a.ide.lsp

import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ClientCapabilitiesBuilder
import dev.ide.lsp.impl.IdeLanguageClientImpl
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class IdeLanguageClientTest {
    /**
     * A range on one line, from character start up to character end.
     */
    private fun range(line: Int, start: Int, end: Int) = Range(Position(line, start), Position(line, end))

    @Test
    fun `a workspace edit changes the documents and files, with the server's position encoding`() {
        // The server declares utf-8, so characters in its edits count UTF-8 bytes.
        Fixture(ScriptedServer(ServerCapabilities().apply { positionEncoding = "utf-8" }), "héllo wörld\n").use { fixture ->
            val uri = DocumentUri.of(fixture.file).uri
            // In UTF-8 "h" is 1 byte and "é" 2, so "héllo " spans bytes 0 to 7 and "wörld" bytes 7
            // to 13; both edits refer to the original text, which is why listing the later one
            // first still yields "Héllo world".
            val changes = WorkspaceEdit(mapOf(uri to listOf(TextEdit(range(0, 7, 13), "world"), TextEdit(range(0, 0, 1), "H"))))
            assertTrue(fixture.server.client.applyEdit(ApplyWorkspaceEditParams(changes)).get().isApplied)
            assertEquals("Héllo world\n", fixture.editor.document.text)

            val (b, c, d) = listOf("b", "c", "d").map { fixture.folder.resolve("$it.txt") }
            // d must exist for the delete to remove it.
            Files.writeString(d, "")
            // documentChanges apply in order: b is created, edited while still named b, renamed to
            // c, and then d is deleted.
            val documentChanges = WorkspaceEdit(listOf(
                Either.forRight(CreateFile(b.toUri().toString())),
                Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(b.toUri().toString(), null), listOf(Either.forLeft(TextEdit(range(0, 0, 0), "new"))))),
                Either.forRight(RenameFile(b.toUri().toString(), c.toUri().toString())),
                Either.forRight(DeleteFile(d.toUri().toString())),
            ))
            assertTrue(fixture.server.client.applyEdit(ApplyWorkspaceEditParams(documentChanges)).get().isApplied)
            // Existence of b, c and d, in that order.
            assertEquals(listOf(false, true, false), listOf(b, c, d).map { Files.exists(it) })
            assertEquals("new", Files.readString(c))
        }
    }

    @Test
    fun `pushed diagnostics reach both topics' subscribers, and the refresh names the document`() {
        Fixture(ScriptedServer(), "x").use { fixture ->
            val received = CompletableFuture<List<Diagnostic>>()
            val refreshed = CompletableFuture<Pair<EditorRefreshReason, DocumentUri?>>()
            // Both subscriptions share one bus connection; each future keeps only the first call
            // it receives.
            fixture.project.messageBus.connect().apply {
                subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
                    override fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                        received.complete(params.diagnostics)
                    }
                })
                subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
                    override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
                        refreshed.complete(reason to uri)
                    }
                })
            }
            val diagnostic = Diagnostic(range(0, 0, 1), "bad")
            fixture.server.client.publishDiagnostics(PublishDiagnosticsParams(DocumentUri.of(fixture.file).uri, listOf(diagnostic)))
            // Delivery happens off this thread, so each check waits on its future with a timeout.
            assertEquals(listOf(diagnostic), received.get(10, TimeUnit.SECONDS))
            // The refresh caused by pushed diagnostics names the document whose diagnostics
            // changed.
            assertEquals(EditorRefreshReason.TextDocumentPushDiagnostics to DocumentUri.of(fixture.file), refreshed.get(10, TimeUnit.SECONDS))
        }
    }

    @Test
    fun `a refresh request reaches the subscribers with its reason`() {
        Fixture(ScriptedServer(), "x").use { fixture ->
            val refreshed = CompletableFuture<Pair<EditorRefreshReason, DocumentUri?>>()
            fixture.project.messageBus.connect().subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
                override fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
                    refreshed.complete(reason to uri)
                }
            })
            fixture.server.client.refreshInlineValues().get(10, TimeUnit.SECONDS)
            // An inline-values refresh names no document, so the uri is null.
            assertEquals(EditorRefreshReason.InlayValues to null, refreshed.get())
        }
    }

    @Test
    fun `messages show as notifications, or as dialogs where the descriptor says so`() {
        val dialogs = object : ClientWindowUserInterfaceSupport() {
            // Only errors switch to a dialog; other types keep the default display type.
            override fun getMessageType(params: MessageParams) =
                if (params.type == MessageType.Error) MessageDisplayType.Dialog else super.getMessageType(params)
        }
        Fixture(ScriptedServer(), "x", customization = ClientCustomization(dialogs)).use { fixture ->
            val output = console {
                listOf(MessageType.Warning to "careful", MessageType.Log to "quiet", MessageType.Error to "broken").forEach {
                    fixture.server.client.showMessage(MessageParams(it.first, it.second))
                }
                // Waiting for this request's answer lets the preceding showMessage notifications
                // be handled before the output is read.
                fixture.server.client.workspaceFolders().get(10, TimeUnit.SECONDS)
            }
            // The Log message prints nothing, the warning shows as a notification and the error as
            // a dialog.
            assertEquals("[notification LanguageServer.ShowMessage WARNING] scripted: careful\n[dialog error] scripted: broken\n", output)
        }
    }

    @Test
    fun `a message request answers the action chosen, and a document shows at its selection`() {
        Fixture(ScriptedServer(), "x").use { fixture ->
            val request = ShowMessageRequestParams(listOf(MessageActionItem("Yes"), MessageActionItem("No"))).apply { message = "Sure?"; type = MessageType.Info }
            var answer: MessageActionItem? = null
            // Answer "2" picks the second action, "No", since the listing numbers actions from 1.
            val output = console("2") { answer = fixture.server.client.showMessageRequest(request).get(10, TimeUnit.SECONDS) }
            assertEquals("No", answer?.title)
            assertTrue(output.contains("  1. Yes\n  2. No\n"))

            val other = Files.writeString(fixture.folder.resolve("other.txt"), "one\ntwo\n")
            val show = ShowDocumentParams(other.toUri().toString()).apply { selection = range(1, 1, 2) }
            var shown: ShowDocumentResult? = null
            assertEquals("[editor] $other at 5\n", console { shown = fixture.server.client.showDocument(show).get(10, TimeUnit.SECONDS) })
            assertTrue(shown!!.isSuccess)

            // In unit-test mode the client answers a message request with null instead of asking;
            // finally restores the flag so later tests still prompt.
            ApplicationManager.getApplication().isUnitTestMode = true
            try {
                assertNull(fixture.server.client.showMessageRequest(request).get(10, TimeUnit.SECONDS))
            } finally {
                ApplicationManager.getApplication().isUnitTestMode = false
            }
        }
    }

    @Test
    fun `workspace folders and settings come from the descriptor`() {
        Fixture(ScriptedServer(), "x").use { fixture ->
            val folders = fixture.server.client.workspaceFolders().get(10, TimeUnit.SECONDS)
            // The only workspace folder is the fixture's folder.
            assertEquals(listOf(fixture.folder.toUri().toString()), folders.map { it.uri })
            val settings = fixture.server.client.configuration(ConfigurationParams(listOf(ConfigurationItem(), ConfigurationItem()))).get(10, TimeUnit.SECONDS)
            // Each of the two items is answered with an empty JSON object, one per item in order.
            assertEquals(listOf(JsonObject(), JsonObject()), settings)
        }
    }

    @Test
    fun `progress shows, and a request collects the partial results streamed on its token`() {
        // Builds a type hierarchy item with the given name; only names are compared.
        val item = { name: String -> TypeHierarchyItem(name, SymbolKind.Class, "uri", range(0, 0, 0), range(0, 0, 0)) }
        val server = object : ScriptedServer() {
            override val documents = object : Documents() {
                override fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams): CompletableFuture<List<TypeHierarchyItem>> {
                    // The client uses one token for both work-done progress and partial results.
                    assertEquals(params.workDoneToken, params.partialResultToken)
                    val token = params.partialResultToken
                    // Begin, a partial result holding A, and end all go out before the final
                    // answer B.
                    client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressBegin().apply { title = "Looking" })))
                    val partial = MessageJsonHandler(emptyMap()).gson.toJsonTree(listOf(item("A")))
                    client.notifyProgress(ProgressParams(token, Either.forRight(partial)))
                    client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressEnd())))
                    return CompletableFuture.completedFuture(listOf(item("B")))
                }
            }
        }
        Fixture(server, "x").use { fixture ->
            val token = Either.forLeft<String, Int>("index")
            val output = console {
                // The server creates the token before reporting on it.
                server.client.createProgress(WorkDoneProgressCreateParams(token)).get(10, TimeUnit.SECONDS)
                server.client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressBegin().apply { title = "Indexing"; message = "a" })))
                server.client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressReport().apply { message = "b"; percentage = 50 })))
                server.client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressEnd())))
                // Calls the server through the client's own suspending proxy; the answer B comes
                // first and the streamed A after it.
                val supertypes = runBlocking { fixture.configuration.serverProvider.server.textDocumentService().typeHierarchySupertypes(TypeHierarchySupertypesParams(item("C"))) }
                assertEquals(listOf("B", "A"), supertypes!!.map { it.name })
            }
            // The report replaces the begin message "a" with "b" and sets 50%.
            assertTrue(output.contains("[progress] Indexing: b 50%"), output)
            assertTrue(output.contains("[progress] Indexing: b 50% (done)"), output)
            // "Looking" had no message, which leaves two spaces before "(done)".
            assertTrue(output.contains("[progress] Looking:  (done)"), output)
        }
    }

    @Test
    fun `a feature that the server registers counts until it unregisters it`() {
        Fixture(ScriptedServer(), "x").use { fixture ->
            val supported = { fixture.configuration.isSupported(fixture.file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename) }
            assertFalse(supported())
            // Registration id "1" for textDocument/rename turns the feature on, and unregistering
            // the same id turns it off again.
            fixture.server.client.registerCapability(RegistrationParams(listOf(Registration("1", "textDocument/rename")))).get(10, TimeUnit.SECONDS)
            assertTrue(supported())
            fixture.server.client.unregisterCapability(UnregistrationParams(listOf(Unregistration("1", "textDocument/rename")))).get(10, TimeUnit.SECONDS)
            assertFalse(supported())
        }
    }

    @Test
    fun `before its configuration the client applies no edit and publishes no diagnostics, and the errors of unmanaging and progress`() {
        // Built without a Fixture, so no language server configuration exists for this descriptor.
        val folder = Files.createTempDirectory("lsp")
        val project = Project(folder.toString())
        val descriptor = object : LanguageServerDescriptor<LanguageServer>("none", LanguageServer::class.java) {
            override fun isSupported(file: VirtualFile) = true
            override fun createCommandLine(project: Project) = emptyList<String>()
        }
        // A client made directly, with a fresh work-done sequence and the capabilities the builder
        // gives.
        val client = IdeLanguageClientImpl(project, descriptor, IntWorkDoneSequence(), ClientCapabilitiesBuilder.buildClientCapabilities())
        var published = false
        project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
            override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                published = true
            }
        })
        val uri = folder.resolve("a.txt").toUri().toString()
        runBlocking {
            // Without a configuration the edit is refused, even though it changes nothing.
            assertFalse(client.applyWorkspaceEdit(ApplyWorkspaceEditParams(WorkspaceEdit(mapOf(uri to emptyList())))).isApplied)
            client.publishDiagnostics(PublishDiagnosticsParams(uri, emptyList()))
        }
        // publishDiagnostics sent nothing on the diagnostics topic.
        assertFalse(published)
        // unmanage answers false for a document it never managed.
        assertFalse(client.unmanage(DocumentUri.of(uri)))
        // A progress notification with no token is rejected with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { client.notifyProgress(ProgressParams().apply { value = Either.forLeft(WorkDoneProgressEnd()) }) }
    }
}
