/*
 * Sends a request with the stored parameters through the server the provider holds when invoked.
 * The callback passed to send produces the request's future by applying the stored handler.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

internal class ServerRequestCoroutine(
    private val provider: ServerProvider,
    private val requestParams: Any?,
    private val handler: (LanguageServer) -> CompletableFuture<*>
) {

    suspend operator fun invoke(): Any? {
        // The value send yields goes straight back to the caller, typed only as Any?.
        return provider.server.send(requestParams, handler = { server ->
            invokeServerFunction(
                handler,
                provider,
                server
            )
        })
    }

    // The handler is applied to the provider's current language server, not to the passed one.
    private fun invokeServerFunction(
        handler: (LanguageServer) -> CompletableFuture<*>,
        provider: ServerProvider,
        server: LanguageServer
    ) =
        handler(provider.server.languageServer)

}
