// The example plays the IDE and a plug-in: the plug-in hands in a descriptor of the server that the
// command line names; the IDE opens the file in a project on its folder, with the caret at the offset,
// which starts the server, then runs the job as the IDE runs it. What the IDE would show is printed.
//
// Arguments: <server command line> <file> <caret offset> <job> [answer]
// Jobs: open (the server's diagnostics), rename, typeHierarchy, codeAction. The answer, where given,
// is what the user types into the first dialog: a new name, or the number of the item to choose.

import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.features.rename.LanguageServerChoosingRenamer
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // The first four arguments are required; with fewer, the destructuring throws before anything
    // starts.
    val (commandLine, path, offset, job) = args
    // When an answer is given, it becomes standard input with a trailing newline, so the first
    // line read from input is the answer.
    args.getOrNull(4)?.let { System.setIn("$it\n".byteInputStream()) }
    val file = LocalFileSystem.getInstance().findFileByNioFile(Path.of(path)) ?: error("No file $path")
    val project = Project(file.toNioPath().parent.toString())
    val manager = LanguageServerManager.getInstance(project)
    // The descriptor must be handed in before the file opens, because only the descriptors handed
    // in at that time are offered the opened file.
    manager.register(object : LanguageServerDescriptor<LanguageServer>("example", LanguageServer::class.java) {
        override fun isSupported(file: VirtualFile) = true
        // The command line is split on single spaces with no quoting, so no argument can contain a
        // space.
        override fun createCommandLine(project: Project) = commandLine.split(' ')
    })
    // Only the first push completes the future; later pushes are ignored here.
    val diagnostics = CompletableFuture<List<Diagnostic>>()
    // The subscription is made before the file opens, so a push that comes while the server starts
    // is not missed.
    project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
        override fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
            diagnostics.complete(params.diagnostics)
        }
    })

    val application = ApplicationManager.getApplication()
    lateinit var editor: Editor
    // Opening the file is what starts the server, so single() below throws when no server runs, or
    // when more than one runs.
    application.invokeAndWait { editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset.toInt()), true)!! }
    val server = manager.findServerConfigurations { true }.single()
    println("Server: ${server.serverInfo?.name ?: "(unnamed)"} ${server.serverInfo?.version.orEmpty()}, position encoding ${server.positionEncoding.id}")
    if (job == "open" || job == "codeAction") {
        // Waits at most 60 seconds for the first push, then throws TimeoutException.
        diagnostics.get(60, TimeUnit.SECONDS).forEach {
            // Protocol lines and characters count from zero and are printed from one, so 0:4
            // prints as 1:5.
            println("Diagnostic ${it.range.start.line + 1}:${it.range.start.character + 1} ${it.severity}: ${it.message.map({ text -> text }, { markup -> markup.value })}")
        }
    }

    when (job) {
        "rename" -> application.invokeAndWait {
            // The data context answers these three keys by name and answers null for any other
            // key.
            val data = mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)
            LanguageServerChoosingRenamer(DataContext { data[it] }).performRename()
        }
        "typeHierarchy" -> {
            val trees = runBlocking { LanguageServerTypeHierarchySupport().createTreeStructures(project, editor, file) }
            if (trees == null) println("No type hierarchy at the caret")
            trees?.let {
                println("Supertypes:")
                printTree(it.first, it.first.getRootElement(), 1)
                println("Subtypes:")
                printTree(it.second, it.second.getRootElement(), 1)
            }
        }
        "codeAction" -> application.invokeAndWait {
            val intention = LanguageServerPlaceholderIntention()
            val psiFile = PsiFile(project, file)
            if (intention.isAvailable(project, editor, psiFile)) intention.invoke(project, editor, psiFile)
        }
    }
    // Documents are saved before the servers shut down, so edits applied to documents reach the
    // disk.
    application.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
    project.dispose()
    exitProcess(0)
}

/**
 * Prints the tree depth first, two spaces per level; the roots, at depth 1, are indented by two
 * spaces.
 */
fun printTree(tree: HierarchyTreeStructure, node: Any, depth: Int) {
    println("  ".repeat(depth) + node)
    tree.getChildElements(node).forEach { printTree(tree, it, depth + 1) }
}
