// Stands in for the IntelliJ Platform's message bus: a topic's publisher calls each of its
// subscribers in turn.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
    companion object {
        @JvmStatic
        fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
    }
}

class MessageBus {
    private val subscribers = ConcurrentHashMap<Topic<*>, MutableList<Any>>()

    fun connect() = MessageBusConnection()

    fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            try {
                subscribers[topic]?.forEach { method.invoke(it, *args.orEmpty()) }
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            null
        }
    )

    /**
     * Unlike the platform's connection, which is Disposable and can disconnect, this one has
     * neither, so handlers stay subscribed for good.
     */
    inner class MessageBusConnection {
        fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
            subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
        }
    }
}
