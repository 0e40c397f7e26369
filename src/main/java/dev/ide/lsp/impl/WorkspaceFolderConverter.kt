package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.WorkspaceFolder

/** Converts a folder of the project into the workspace folder that a server is told of. */
object WorkspaceFolderConverter {
    /**
     * The folder's name is its last path segment.
     */
    fun convert(folder: VirtualFile) = WorkspaceFolder(DocumentUri.of(folder).uri, folder.name)
}
