package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

/** The library's messages, from its resource bundle. */
object LanguageServerMessageBundle {
    /**
     * The bundle is loaded once. A key missing from it shows itself followed by its params, so
     * i18n("a.b", 3) gives "a.b 3". In found messages, MessageFormat treats apostrophes as quotes.
     */
    private val bundle = ResourceBundle.getBundle("messages.LanguageServerMessageBundle")

    /** The message of [key] with its [params]; a key that the bundle lacks shows itself and the params. */
    fun i18n(key: String, vararg params: Any?): String =
        if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params)
        else listOf(key, *params).joinToString(" ").trim()
}
