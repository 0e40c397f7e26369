// Stands in for the IntelliJ Platform's refactoring messages and renamers: a message is its key, as
// the platform's bundle isn't here.
package com.intellij.refactoring

/**
 * The params are ignored, unlike the platform, which formats them into the message.
 */
object RefactoringBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any?): String = key
}
