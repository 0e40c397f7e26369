package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyItem

/** A type of a server's type hierarchy, as the trees show it. */
class TypeHierarchyItemAdapter(val item: TypeHierarchyItem) : LanguageServerHierarchyItem {
    /**
     * A getter, so it reads the wrapped item's name on each call.
     */
    override val name: String get() = item.name
}
