package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

/** How the client serves a server in the IDE's window, and reads the syntax of its files. */
class ClientCustomization(
    val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = ClientWindowUserInterfaceSupport(),
    val languageSyntaxSupport: LanguageSyntaxSupport = LanguageSyntaxSupport(),
)

/** The syntax of the files that a server supports, as far as the client reads it. */
open class LanguageSyntaxSupport {
    /**
     * The range of the identifier at [offset], a match of [identifierPattern], or by default a run of
     * letters, digits, underscores and dollar signs; null when there is none.
     */
    open fun findIdentifierRange(document: Document, offset: Int, identifierPattern: Regex?): TextRange? =
        (identifierPattern ?: Regex("[\\p{L}\\p{N}_$]+")).findAll(document.charsSequence)
            .firstOrNull { offset in it.range.first..it.range.last + 1 }
            ?.let { TextRange(it.range.first, it.range.last + 1) }
}
