package dev.j_a.ide.lsp4j

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs as a warning what a client callback that runs in a server's scope throws, so that the scope runs on. */
object RunSafely : CoroutineExceptionHandler by CoroutineExceptionHandler({ _, exception ->
    Logger.getInstance(RunSafely.javaClass).warn("A language client callback failed", exception)
})
