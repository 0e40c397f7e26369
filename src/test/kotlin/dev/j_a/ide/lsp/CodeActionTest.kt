/*
 * Tests the code-action intention end to end against a scripted server that answers with a quick
 * fix and a command. The intention lists the server's actions on the console and reads the chosen
 * number from standard input. It then either applies the action's workspace edit or asks the
 * server to run its command, and the server sends an edit back for the client to apply. The third
 * test checks that actions streamed as partial results on the request's token are listed after the
 * server's final answer.
 */
package dev.j_a.ide.lsp

import com.intellij.psi.PsiFile
import dev.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture

class CodeActionTest {
    /** Offers a fix for the diagnostic it was asked about, and a command that inserts a comment through the client. */
    private val server = object : ScriptedServer(ServerCapabilities().apply { setCodeActionProvider(true) }) {
        override val documents = object : Documents() {
            override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>> {
                val fix = CodeAction("Insert ';'").apply {
                    // The fix carries back exactly the diagnostics the client sent in the request
                    // context, so with none published it has no diagnostics and an empty edit
                    // list.
                    diagnostics = params.context.diagnostics
                    // Each diagnostic range becomes an edit that writes ";" there; an empty range
                    // such as (0,9)-(0,9) makes it a plain insertion.
                    edit = WorkspaceEdit(mapOf(params.textDocument.uri to diagnostics.map { TextEdit(it.range, ";") }))
                }
                return completedFuture(listOf(Either.forRight(fix), Either.forLeft(Command("Comment", "comment", listOf(params.textDocument.uri)))))
            }
        }

        override val workspace = object : Workspace() {
            override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any> {
                // The argument arrives from JSON untyped, so it is read as a Gson primitive;
                // single() fails on any other number of arguments.
                val uri = (params.arguments.single() as com.google.gson.JsonPrimitive).asString
                val edit = WorkspaceEdit(mapOf(uri to listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), "// "))))
                // The command's answer waits for the client to apply the edit, then completes with
                // null.
                return client.applyEdit(ApplyWorkspaceEditParams(edit)).thenApply { null }
            }
        }
    }

    /**
     * Types choice as the console answer and runs the intention on the EDT, invoking it only when
     * it reports itself available; returns what was printed.
     */
    private fun Fixture.invokeIntention(choice: String) = console(choice) {
        val intention = LanguageServerPlaceholderIntention()
        onEdt { if (intention.isAvailable(project, editor, PsiFile(project, file))) intention.invoke(project, editor, PsiFile(project, file)) }
    }

    @Test
    fun `the intention lists the actions at the caret and applies the edit of the one chosen`() {
        Fixture(server, "int x = 1\nint y", "a.cpp").use { fixture ->
            val diagnostic = Diagnostic(Range(Position(0, 9), Position(0, 9)), "Expected ';'")
            server.client.publishDiagnostics(PublishDiagnosticsParams(DocumentUri.of(fixture.file).uri, listOf(diagnostic)))
            // Waiting for the answer to a request sent after the notification gives the client
            // time to take in the diagnostic first.
            server.client.workspaceFolders().get()
            fixture.editor.caretModel.offset = 4
            assertTrue(fixture.invokeIntention("1").contains("  1. Insert ';'\n  2. Comment\n"))
            // Choice 1 inserts ";" at character 9, right after "int x = 1".
            assertEquals("int x = 1;\nint y", fixture.editor.document.text)
        }
    }

    @Test
    fun `an action's command runs on the server, whose edit the client applies`() {
        Fixture(server, "int x = 1;", "a.cpp").use { fixture ->
            fixture.invokeIntention("2")
            // Choice 2 runs the Comment command, whose server-side edit puts "// " at (0,0).
            assertEquals("// int x = 1;", fixture.editor.document.text)
        }
    }

    @Test
    fun `the actions that the server streams as partial results are listed with its answer`() {
        val server = object : ScriptedServer(ServerCapabilities().apply { setCodeActionProvider(true) }) {
            override val documents = object : Documents() {
                override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>> {
                    val streamed = CodeAction("Streamed fix").apply {
                        edit = WorkspaceEdit(mapOf(params.textDocument.uri to listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), "// "))))
                    }
                    // The partial result goes out before the answer, on the token the client put
                    // in the request, as a JSON tree made by lsp4j's Gson so the action keeps its
                    // protocol form.
                    client.notifyProgress(ProgressParams(params.partialResultToken, Either.forRight(MessageJsonHandler(emptyMap()).gson.toJsonTree(listOf(streamed)))))
                    return completedFuture(listOf(Either.forRight(CodeAction("Answered fix"))))
                }
            }
        }
        Fixture(server, "int x;", "a.cpp").use { fixture ->
            assertTrue(fixture.invokeIntention("2").contains("  1. Answered fix\n  2. Streamed fix\n"))
            assertEquals("// int x;", fixture.editor.document.text)
        }
    }
}
