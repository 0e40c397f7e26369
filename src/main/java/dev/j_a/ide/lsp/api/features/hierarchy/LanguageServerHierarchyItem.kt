package dev.j_a.ide.lsp.api.features.hierarchy

/** An item of a hierarchy that a server answers. */
interface LanguageServerHierarchyItem {
    /**
     * The node that shows this item uses it as its text.
     */
    val name: String
}
