package dev.j_a.ide.lsp.lsp4j

import java.util.concurrent.atomic.AtomicInteger

/** Hands out the work done tokens of the client's requests: 1, 2, 3 and on. */
class IntWorkDoneSequence {
    /**
     * Starts at 0, so the first token is 1. Being atomic, two requests never get the same token.
     */
    private val last = AtomicInteger()

    fun next(): Int = last.incrementAndGet()
}
