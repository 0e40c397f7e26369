package dev.j_a.ide.lsp.api.features.rename

/** A renamer that the tests run with the new name, where the IDE asks the user for it. */
interface TestableRenamer {
    /**
     * Renames to [newName] directly, without asking the user for it.
     */
    fun performRename(newName: String)
}
