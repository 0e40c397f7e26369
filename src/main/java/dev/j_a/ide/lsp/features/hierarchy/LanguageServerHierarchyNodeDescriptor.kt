package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem

/** A node of a hierarchy tree: an item that a server answered, below its parent node. */
class LanguageServerHierarchyNodeDescriptor(
    project: Project,
    parent: HierarchyNodeDescriptor?,
    val item: LanguageServerHierarchyItem,
    isBase: Boolean,
) : HierarchyNodeDescriptor(project, parent, isBase) {
    /**
     * The item's name is the node's text.
     */
    override fun toString() = item.name
}
