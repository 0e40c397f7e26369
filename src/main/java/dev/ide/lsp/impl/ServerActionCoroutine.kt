/*
 * Runs a stored suspending action, returning nothing, against the server the provider holds when
 * invoked.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

internal class ServerActionCoroutine(
    private val action: suspend SuspendingIdeLanguageServer.() -> Unit,
    private val provider: ServerProvider,
) {

    suspend operator fun invoke() {
        provider.server.action()
    }
}
