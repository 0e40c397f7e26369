/*
 * Applies a server's WorkspaceEdit in one of two ways. When it has documentChanges, these are
 * taken in their order: each is either text edits on one document or a create, rename or delete on
 * disk. Otherwise the changes map of URI to edits is used. Text edits change the IDE's documents
 * in place. Resource operations first save all documents and then work on the paths with java.nio.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Applies a server's workspace edit to the documents and files. Runs in a write command. */
object WorkspaceEditApplier {
    /** Applies [edit], whose positions are in [encoding]: its document changes, or else its changes. */
    fun applyEdit(encoding: PositionEncoding, edit: WorkspaceEdit) {
        // When documentChanges is present, changes is ignored entirely.
        val documentChanges = edit.documentChanges
        if (documentChanges == null) {
            edit.changes?.forEach { (uri, edits) -> applyTextEdits(encoding, uri, edits) }
            return
        }
        for (change in documentChanges) {
            // Text edits and resource operations run in the listed order.
            if (change.isLeft) applyTextEdits(encoding, change.left.textDocument.uri, change.left.edits.mapNotNull { it.left })
            else applyResourceOperation(change.right)
        }
    }

    /**
     * All ranges are converted before any replacement and then applied from the highest start
     * offset down, so earlier edits never shift later ranges; at one offset the later-listed edit
     * goes first, so inserting "a" then "b" at offset 5 gives "ab".
     */
    private fun applyTextEdits(encoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        // A URI with no file in the local file system stops the edit with an error naming it.
        val file = requireNotNull(LocalFileSystem.getInstance().findFileByNioFile(DocumentUri.of(uri).toPath())) { "No file $uri" }
        val document = FileDocumentManager.getInstance().getDocument(file)!!
        // the ranges are all taken before the first change; edits at one offset go in their order
        edits.mapIndexed { index, edit -> Triple(index, rangeToTextRange(encoding, document, edit.range), edit.newText) }
            .sortedWith(compareByDescending<Triple<Int, TextRange, String>> { it.second.startOffset }.thenByDescending { it.first })
            .forEach { (_, range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }

    private fun applyResourceOperation(operation: ResourceOperation) {
        // the files move on disk, so the documents are saved first
        FileDocumentManager.getInstance().saveAllDocuments()
        // Resource operations of any other type are passed over.
        when (operation) {
            is CreateFile -> {
                val path = DocumentUri.of(operation.uri).toPath()
                // An existing file is left as it is unless overwrite is set; otherwise parent
                // folders are made and the file is written empty.
                if (Files.notExists(path) || operation.options?.overwrite == true) {
                    Files.createDirectories(path.parent)
                    Files.writeString(path, "")
                }
            }
            is RenameFile -> {
                val target = DocumentUri.of(operation.newUri).toPath()
                // An existing target blocks the move unless overwrite is set; REPLACE_EXISTING
                // matters only in that case.
                if (Files.notExists(target) || operation.options?.overwrite == true) {
                    Files.move(DocumentUri.of(operation.oldUri).toPath(), target, StandardCopyOption.REPLACE_EXISTING)
                }
            }
            is DeleteFile -> {
                val path = DocumentUri.of(operation.uri).toPath()
                // Without recursive, deleteIfExists ignores a missing path and throws on a folder
                // that is not empty.
                if (operation.options?.recursive == true) path.toFile().deleteRecursively() else Files.deleteIfExists(path)
            }
        }
    }
}
