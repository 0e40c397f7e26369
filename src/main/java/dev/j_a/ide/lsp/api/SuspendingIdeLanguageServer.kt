package dev.j_a.ide.lsp.api

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import dev.ide.lsp.impl.IdeLanguageClientImpl
import dev.ide.lsp.impl.PartialResultHandler
import dev.ide.lsp.impl.ServerHolder
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.WorkDoneProgressParams
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints
import org.eclipse.lsp4j.services.LanguageServer
import java.util.Collections
import java.util.concurrent.CompletableFuture

/**
 * The language server as the library's features send to it. A request gets a work done token from
 * the client when its params can carry one; when they can carry a partial result token too, the
 * partial results that the server streams on that token are added to the result.
 */
class SuspendingIdeLanguageServer internal constructor(
    override val languageServer: LanguageServer,
    private val client: IdeLanguageClientImpl,
    private val holder: ServerHolder<*>,
) : SuspendingLanguageServer<LanguageServer> {

    override suspend fun send(params: Any?, handler: (LanguageServer) -> CompletableFuture<*>): Any? {
        // Params that cannot carry a work done token are sent as they are.
        if (params !is WorkDoneProgressParams) return handler(languageServer).await()
        // One integer token serves as both the work done token and the partial result token.
        val token = Either.forRight<String, Int>(client.getWorkDoneSequence().next())
        params.workDoneToken = token
        // The client learns of the token before the request goes out, so progress reported on it
        // is recognised.
        client.onWorkDoneToken(token)

        // Handler coroutines add to this list concurrently, so it is synchronized.
        val partialResults = Collections.synchronizedList(mutableListOf<JsonElement>())
        // the scope waits for the partial results that the client hands on before the result comes
        val result = coroutineScope {
            if (params is PartialResultParams) {
                params.partialResultToken = token
                // The handler runs in this scope and removes itself when its progress completes.
                holder.partialResultHandlers[token] = PartialResultHandler(this, { it.forEach(partialResults::add) }) {
                    holder.partialResultHandlers.remove(token)
                }
            }
            try {
                handler(languageServer).await()
            } finally {
                // Removal in finally ensures a failing or cancelled request leaves no handler
                // behind.
                holder.partialResultHandlers.remove(token)
            }
        }
        // Partial results are added only to a list result; the final items come first, so [c] with
        // partials [a, b] gives [c, a, b].
        if (result !is List<*> || partialResults.isEmpty()) return result
        // the partial results are read as lsp4j reads the request's answer: with its method's adapter, if it names one
        val method = methods.getValue(params.javaClass)
        val type = TypeToken.get(method.returnType)
        val adapter = method.returnTypeAdapterFactory?.create(gson, type) ?: gson.getAdapter(type)
        return result + adapter.fromJsonTree(gson.toJsonTree(partialResults)) as List<*>
    }

    /**
     * The methods are keyed by their single parameter type; when two share a type, the last one
     * wins. gson comes from lsp4j's handler, so lsp4j's own type adapters apply to it.
     */
    private companion object {
        val gson = MessageJsonHandler(emptyMap()).gson

        /** The method of each request, by the type of its params. */
        val methods = ServiceEndpoints.getSupportedMethods(LanguageServer::class.java).values
            .filter { it.parameterTypes.size == 1 }
            .associateBy { it.parameterTypes[0] }
    }
}
