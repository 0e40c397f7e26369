package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration

/** The capabilities that a server registers and unregisters dynamically. */
interface ServerCapabilitiesStore {
    /**
     * Each registration carries its method, and isRegistered checks that method for dynamically
     * registered features.
     */
    fun register(registration: Registration)

    fun unregister(unregistration: Unregistration)

    /** Whether the server registered [method] and hasn't unregistered it. */
    fun isRegistered(method: String): Boolean
}
