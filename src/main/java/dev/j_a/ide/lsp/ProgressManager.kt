package dev.j_a.ide.lsp

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows the work done progress that a server reports on a token: one that the client handed out with
 * a request, or one that the server created. When a progress ends, [onEnd] gets its token.
 */
class ProgressManager(private val project: Project, private val onEnd: (Either<String, Int>) -> Unit) {
    /**
     * Progress may begin only on a token in this set.
     */
    private val tokens = ConcurrentHashMap.newKeySet<Either<String, Int>>()
    private val indicators = ConcurrentHashMap<Either<String, Int>, BackgroundableProcessIndicator>()

    /** Takes the token that the client hands out with a request. */
    fun register(token: Either<String, Int>) {
        tokens += token
    }

    /** Takes the token that the server creates. */
    fun create(token: Either<String, Int>) {
        tokens += token
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        // Progress on an unknown token is logged and dropped; its later reports find no indicator
        // and are ignored too.
        if (token !in tokens) {
            LOG.warn("Progress begins on a token that was never created: $token")
            return
        }
        indicators[token] = BackgroundableProcessIndicator(project, title, cancellable).apply {
            text2 = message
            // The percentage runs from 0 to 100, so 45 gives a fraction of 0.45.
            fraction = percentage?.div(100.0)
            start()
        }
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        val indicator = indicators[token] ?: return
        // A null message or percentage keeps the value already shown.
        if (message != null) indicator.text2 = message
        if (percentage != null) indicator.fraction = percentage / 100.0
    }

    fun end(token: Either<String, Int>, message: String?) {
        // The token is dropped, and onEnd runs, even when no indicator was started for it.
        tokens -= token
        indicators.remove(token)?.apply {
            if (message != null) text2 = message
            stop()
        }
        onEnd(token)
    }

    /** Stops showing every progress. */
    fun stopAll() {
        // Stopping everything does not call onEnd for the tokens it drops.
        indicators.values.forEach { it.stop() }
        indicators.clear()
        tokens.clear()
    }

    private companion object {
        val LOG = Logger.getInstance(ProgressManager::class.java)
    }
}
