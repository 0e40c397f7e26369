package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier
import java.net.URI
import java.nio.file.Path

/** The uri of a document, written the same way whether it comes from a file or from a server. */
data class DocumentUri private constructor(val uri: String) {
    fun asIdentifier() = TextDocumentIdentifier(uri)

    fun toPath(): Path = Path.of(URI(uri))

    companion object {
        fun of(file: VirtualFile) = DocumentUri(file.toNioPath().toUri().toString())

        // Round-trips through Path, so a uri from a server is written the way one from a file is,
        // and the two compare equal.
        fun of(uri: String) = DocumentUri(Path.of(URI(uri)).toUri().toString())
    }
}
