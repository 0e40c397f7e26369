package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

/** Gives the language server that requests are sent through. */
interface ServerProvider {
    /**
     * Each read answers the wrapper that adds work done and partial result tokens to requests.
     */
    val server: SuspendingIdeLanguageServer
}
