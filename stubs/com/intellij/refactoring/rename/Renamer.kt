// Stands in for the IntelliJ Platform's renamer: one of the ways that the IDE's rename may take.
package com.intellij.refactoring.rename

interface Renamer {
    fun getPresentableText(): String

    fun performRename()
}
