// Stands in for the IntelliJ Platform's application: one event dispatch thread (EDT) that runs the
// queued events in turn, the unit-test flag, and read actions, which just run.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext

class Application {
    /**
     * A plain flag that starts false; the platform's application only lets this be read.
     */
    var isUnitTestMode = false

    private val events = LinkedBlockingQueue<Runnable>()
    private val edt = thread(name = "EDT", isDaemon = true) { while (true) runEvent(events.take()) }

    val isDispatchThread: Boolean get() = Thread.currentThread() === edt

    fun invokeLater(runnable: Runnable) = events.put(runnable)

    fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) runnable.run() else FutureTask(runnable, null).also(::invokeLater).get()
    }

    /** Runs the queued events on the EDT until [done] holds, as the EDT does while a modal dialog shows. */
    fun pumpEventsUntil(done: () -> Boolean) {
        while (!done()) events.poll(10, TimeUnit.MILLISECONDS)?.let(::runEvent)
    }

    private fun runEvent(event: Runnable) = try {
        event.run()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

/** Runs coroutines on the EDT. */
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

private object EdtDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = ApplicationManager.getApplication().invokeLater(block)
}

suspend fun <T> readAction(action: () -> T): T = action()
