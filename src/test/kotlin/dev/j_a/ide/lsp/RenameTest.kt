/*
 * Tests renaming through the renamer the IDE builds from a data context, against servers that
 * prepare, answer or fail a rename, and one that gives linked editing ranges. The renamer asks for
 * the new name on the console, so each test types its answer through console and checks the
 * printed prompt, which shows the current name in brackets. The server's workspace edit then
 * changes both occurrences of foo. Other tests cover servers without prepareRename, a cancelled
 * dialog, errors, and unit-test mode, where no dialog is shown.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import dev.j_a.ide.lsp.features.rename.LanguageServerChoosingRenamer
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture

class RenameTest {
    /**
     * foo spans characters 0 to 3 and 7 to 10.
     */
    private val text = "foo(); foo();"
    private fun range(start: Int, end: Int) = Range(Position(0, start), Position(0, end))

    /** A server that renames foo at 0 and 7, and prepares the rename when [prepare] is set. */
    private open inner class Renaming(prepare: Boolean = true) :
        ScriptedServer(ServerCapabilities().apply { setRenameProvider(RenameOptions(prepare)) }) {
        // The names the server was asked to rename to, in order; empty when no rename request
        // arrived.
        val newNames = mutableListOf<String>()
        override val documents = object : Documents() {
            // Always prepares the first foo, wherever the caret is.
            override fun prepareRename(params: PrepareRenameParams) =
                completedFuture(Either3.forFirst<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>(range(0, 3)))

            override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit> {
                newNames += params.newName
                // Delegates so a subclass can change the answer while the name is still recorded.
                return rename(params.textDocument.uri, params.newName)
            }
        }

        // Replaces both occurrences of foo with newName.
        open fun rename(uri: String, newName: String) =
            completedFuture(WorkspaceEdit(mapOf(uri to listOf(TextEdit(range(0, 3), newName), TextEdit(range(7, 10), newName)))))
    }

    /** The renamer as the IDE makes it, with the project, the editor and the file. */
    private fun Fixture.renamer(): LanguageServerChoosingRenamer {
        // DataContext looks values up by key name, so the map holds the three values the renamer
        // reads.
        val data = mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)
        return LanguageServerChoosingRenamer(DataContext { data[it] })
    }

    /**
     * Types answers and runs the rename on the EDT, returning what it printed.
     */
    private fun Fixture.rename(vararg answers: String) = console(*answers) { onEdt { renamer().performRename() } }

    @Test
    fun `rename asks for the new name and applies the server's edit`() {
        Fixture(Renaming(), text).use { fixture ->
            assertTrue(fixture.rename("bar").contains("[foo]"))
            assertEquals("bar(); bar();", fixture.editor.document.text)
        }
    }

    @Test
    fun `without prepareRename the identifier at the caret is found, and a cancelled dialog renames nothing`() {
        val server = Renaming(prepare = false)
        Fixture(server, text).use { fixture ->
            fixture.editor.caretModel.offset = 8
            // With no answer typed the dialog is cancelled, so no rename request reaches the
            // server and the text stays as it was.
            assertTrue(fixture.rename().contains("[foo]"))
            assertEquals(text to emptyList<String>(), fixture.editor.document.text to server.newNames)
            fixture.rename("bar")
            assertEquals("bar(); bar();", fixture.editor.document.text)
        }
    }

    @Test
    fun `linked editing types the new name into every linked range`() {
        val server = object : ScriptedServer(ServerCapabilities().apply { setLinkedEditingRangeProvider(true) }) {
            override val documents = object : Documents() {
                // Ranges 1-2 and 5-6 cover the "a" of the opening and of the closing tag.
                override fun linkedEditingRange(params: LinkedEditingRangeParams) =
                    completedFuture(LinkedEditingRanges(listOf(range(1, 2), range(5, 6))))
            }
        }
        Fixture(server, "<a></a>", "a.html").use { fixture ->
            fixture.editor.caretModel.offset = 1
            // Typing "span" replaces both linked ranges.
            assertTrue(fixture.rename("span").contains("[linked editing] [a, a]"))
            assertEquals("<span></span>", fixture.editor.document.text)
        }
    }

    @Test
    fun `a read-only document and a server error give the rename error, and no rename a failure hint`() {
        val failing = object : Renaming() {
            override fun rename(uri: String, newName: String): CompletableFuture<WorkspaceEdit> =
                throw ResponseErrorException(ResponseError(ResponseErrorCode.InvalidParams, "no <$newName>", null))
        }
        Fixture(failing, text).use { fixture ->
            assertTrue(fixture.rename("bar").contains("[notification LanguageServer.RenameError ERROR] : -32602 no &lt;bar&gt;\n"))
        }
        Fixture(Renaming(), text).use { fixture ->
            fixture.editor.document.setReadOnly(true)
            // A read-only document stops the edit and gives the error with empty text, leaving the
            // document unchanged.
            assertTrue(fixture.rename("bar").contains("[notification LanguageServer.RenameError ERROR] : \n"))
            assertEquals(text, fixture.editor.document.text)
        }
        Fixture(ScriptedServer(), text).use { fixture ->
            assertEquals("[hint] error.wrong.caret.position.symbol.to.rename\n", fixture.rename("bar"))
        }
    }

    @Test
    fun `in unit-test mode the renamer renames to the name it is given`() {
        Fixture(Renaming(), text).use { fixture ->
            ApplicationManager.getApplication().isUnitTestMode = true
            try {
                onEdt { fixture.renamer().performRename("baz") }
            } finally {
                ApplicationManager.getApplication().isUnitTestMode = false
            }
            assertEquals("baz(); baz();", fixture.editor.document.text)
        }
    }
}
