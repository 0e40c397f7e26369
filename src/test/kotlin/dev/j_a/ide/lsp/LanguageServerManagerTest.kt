/*
 * Checks what the client announces in its capabilities and the server life cycle the manager
 * drives. Opening a supported file starts the scripted server through its descriptor, sends
 * initialize with the client capabilities and the workspace folder, then opens the file on the
 * server. The server's answer sets the position encoding, UTF-16 when it names none, and disposing
 * the project makes the manager stop the server and drop its configuration. A file the descriptor
 * rejects starts nothing.
 */
package dev.j_a.ide.lsp

import dev.ide.lsp.impl.ClientCapabilitiesBuilder
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior
import org.eclipse.lsp4j.ServerCapabilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class LanguageServerManagerTest {
    @Test
    fun `the client offers its features in its capabilities`() {
        // Built without any server or project.
        val capabilities = ClientCapabilitiesBuilder.buildClientCapabilities()
        val textDocument = capabilities.textDocument
        assertTrue(capabilities.workspace.applyEdit && capabilities.workspace.workspaceEdit.documentChanges)
        assertTrue(capabilities.workspace.configuration && capabilities.workspace.workspaceFolders)
        assertTrue(textDocument.rename.prepareSupport)
        assertEquals(PrepareSupportDefaultBehavior.Identifier, textDocument.rename.prepareSupportDefaultBehavior)
        assertTrue(textDocument.linkedEditingRange.dynamicRegistration && textDocument.typeHierarchy.dynamicRegistration)
        assertTrue(textDocument.codeAction.resolveSupport != null && textDocument.codeAction.dataSupport)
        assertTrue(capabilities.window.workDoneProgress && capabilities.window.showDocument.isSupport)
        assertTrue("class" in textDocument.semanticTokens.tokenTypes && "static" in textDocument.semanticTokens.tokenModifiers)
        // The counts pin the sizes of the offered symbol kinds and markdown tags, so adding or
        // removing one fails here.
        assertEquals(26, textDocument.documentSymbol.symbolKind.valueSet.size)
        assertEquals(25, capabilities.general.markdown.allowedTags.size)
    }

    @Test
    fun `opening a file starts its server, initializes it and opens the file on it`() {
        Fixture(ScriptedServer(), "hello").use { fixture ->
            val params = fixture.server.initialized.get(10, TimeUnit.SECONDS)
            assertTrue(params.capabilities.textDocument.rename.prepareSupport)
            // The workspace folder is the directory holding the file.
            assertEquals(listOf(DocumentUri.of(fixture.file.toNioPath().parent.toUri().toString()).uri), params.workspaceFolders.map { it.uri })
            val item = fixture.server.opened.get(10, TimeUnit.SECONDS)
            assertEquals(DocumentUri.of(fixture.file).uri to "hello", item.uri to item.text)
            // The language id follows the file's extension.
            assertEquals("txt", item.languageId)
            // The server names no encoding, so UTF-16 is used; the name comes from the ServerInfo
            // that ScriptedServer returns.
            assertEquals("scripted" to PositionEncoding.UTF16, fixture.configuration.serverInfo?.name to fixture.configuration.positionEncoding)
        }
    }

    @Test
    fun `the server's position encoding is taken, and closing the project shuts the server down`() {
        val server = ScriptedServer(ServerCapabilities().apply { positionEncoding = "utf-32" })
        val fixture = Fixture(server, "")
        assertEquals(PositionEncoding.UTF32, fixture.configuration.positionEncoding)
        // exited completes when the server receives exit, after which the manager holds no
        // configuration.
        fixture.close()
        server.exited.get(10, TimeUnit.SECONDS)
        assertEquals(emptyList<Any>(), LanguageServerManager.getInstance(fixture.project).findServerConfigurations { true })
    }

    @Test
    fun `a file that no descriptor supports starts no server`() {
        // The scripted descriptor rejects the extension "skip", so opening this file starts no
        // server.
        Fixture(ScriptedServer(), "", "a.skip").use { fixture ->
            assertEquals(emptyList<Any>(), LanguageServerManager.getInstance(fixture.project).findServerConfigurations { true })
        }
    }
}
