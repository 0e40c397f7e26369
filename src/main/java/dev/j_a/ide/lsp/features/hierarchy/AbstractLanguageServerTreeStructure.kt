/*
 * Bridges the host's blocking tree building to suspending server requests.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.ServerProvider
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import kotlinx.coroutines.runBlocking

/**
 * A hierarchy tree of a server's items: when the host expands a node, [loadChildren] requests its
 * children from the server, and [adapter] builds their nodes.
 */
abstract class AbstractLanguageServerTreeStructure(
    project: Project,
    serverConfiguration: LanguageServerConfiguration<*>,
    private val adapter: LanguageServerTypeHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : HierarchyTreeStructure(project, baseNodeDescriptor) {

    /**
     * Taken once from the configuration, for the requests of subclasses.
     */
    protected val serverProvider: ServerProvider = serverConfiguration.serverProvider

    abstract suspend fun loadChildren(item: LanguageServerHierarchyItem): List<LanguageServerHierarchyItem>

    override fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any> {
        // The base node and each child made below are of this type, so the cast holds; a node of
        // another type would throw.
        val node = descriptor as LanguageServerHierarchyNodeDescriptor
        // runBlocking holds the calling thread until the server answers; each child node gets this
        // node as its parent, in the order of the answer.
        return runBlocking { loadChildren(node.item) }.map { adapter.createNodeDescriptor(myProject, node, it) }.toTypedArray()
    }
}
