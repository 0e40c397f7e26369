package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence

/**
 * The client of a language server in the IDE: it manages the documents that are open on the server,
 * and hands out the work done tokens of its requests.
 */
interface IdeLanguageClient {
    /**
     * True while the document is open on the server.
     */
    fun isManaged(uri: DocumentUri): Boolean

    /** Manages [file]; false when it is managed already. */
    fun manage(file: VirtualFile): Boolean

    /** Stops managing [uri]; false when it wasn't managed. */
    fun unmanage(uri: DocumentUri): Boolean

    /**
     * The source of the integer tokens that requests carry for work done and partial results.
     */
    fun getWorkDoneSequence(): IntWorkDoneSequence
}
