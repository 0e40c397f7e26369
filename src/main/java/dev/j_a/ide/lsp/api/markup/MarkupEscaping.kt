package dev.j_a.ide.lsp.api.markup

/** Escapes text for the markup that the IDE shows. */
object MarkupEscaping {
    /** Escapes [text] so that HTML shows it as it is. */
    fun escapeForHtml(text: String): String = buildString {
        // All five HTML-special characters are escaped, quotes included, so the text also holds
        // inside quoted attributes. For example, a<b becomes a&lt;b.
        for (c in text) {
            when (c) {
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '&' -> append("&amp;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }
}
