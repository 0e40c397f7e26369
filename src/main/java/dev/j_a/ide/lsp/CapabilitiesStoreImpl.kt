/*
 * Keeps dynamic registrations by their ids, so registering an id again replaces the entry and
 * unregistering removes it; a method counts as registered while any stored registration names it.
 */
package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration
import java.util.concurrent.ConcurrentHashMap

/** The capabilities that a server registered dynamically, by the ids of their registrations. */
class CapabilitiesStoreImpl : ServerCapabilitiesStore {
    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun register(registration: Registration) {
        registrations[registration.id] = registration
    }

    override fun unregister(unregistration: Unregistration) {
        registrations.remove(unregistration.id)
    }

    override fun isRegistered(method: String) = registrations.values.any { it.method == method }
}
