package dev.ide.lsp.impl

import com.google.gson.JsonArray
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds a running language server: the scope that its client's work runs in, and the handlers of the
 * partial results that its requests wait for, by their tokens.
 */
class ServerHolder<T : LanguageServer> internal constructor(
    val languageServer: T,
    val coroutineScope: CoroutineScope,
    client: IdeLanguageClientImpl,
) : ServerProvider {
    /**
     * Keyed by the request's token; requests add and remove handlers while the client looks them
     * up, so the map is concurrent.
     */
    val partialResultHandlers = ConcurrentHashMap<Either<String, Int>, PartialResultHandler>()

    /**
     * The server wrapper gets this holder, so its requests register their partial result handlers
     * here.
     */
    override val server = SuspendingIdeLanguageServer(languageServer, client, this)
}

/** Takes the partial results that a server streams on a request's token, in [coroutineScope], until their progress completes. */
class PartialResultHandler(
    val coroutineScope: CoroutineScope,
    val onPartialResult: suspend (JsonArray) -> Unit,
    val onCompleted: suspend () -> Unit,
)
