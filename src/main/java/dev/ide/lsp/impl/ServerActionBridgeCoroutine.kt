/*
 * Runs a stored suspending action against the provider's current server and returns whatever the
 * action yields.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

private class ServerActionBridgeCoroutine(
    private val action: suspend SuspendingIdeLanguageServer.() -> Any?,
    private val provider: ServerProvider,
) {

    suspend operator fun invoke(): Any? {
        return provider.server.action()
    }
}
