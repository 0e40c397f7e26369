package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import org.eclipse.lsp4j.TypeHierarchySubtypesParams

/**
 * This class represents a structure for the subtypes tree.
 *
 * @param project The project opened in IntelliJ.
 * @param serverConfiguration The [LanguageServerConfiguration] for which the hierarchy is built.
 * @param adapter The type hierarchy support used to build the tree.
 * @param baseNodeDescriptor The base Node from where the hierarchy tree is expanded.
 */
class SubtypesTreeStructure(
    project: Project,
    serverConfiguration: LanguageServerConfiguration<*>,
    adapter: LanguageServerTypeHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : AbstractLanguageServerTreeStructure(
    project, serverConfiguration, adapter, baseNodeDescriptor
) {

    init {
        setBaseElement(myBaseDescriptor)
    }

    override suspend fun loadChildren(item: LanguageServerHierarchyItem): List<LanguageServerHierarchyItem> =
        try {
            serverProvider.server.textDocumentService()
                .typeHierarchySubtypes(TypeHierarchySubtypesParams((item as TypeHierarchyItemAdapter).item))
                ?.map { TypeHierarchyItemAdapter(it) } ?: emptyList()
        } catch (e: IllegalStateException) {
            throw unwrapIllegalState(e)
        }

    private fun unwrapIllegalState(e: IllegalStateException): IllegalStateException {
        return e
    }
}
