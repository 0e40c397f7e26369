package dev.j_a.ide.lsp.api.semanticTokens

import java.lang.reflect.Modifier

/** The semantic token types that the client knows: those of the protocol. */
object SemanticTokenTypes {
    /**
     * Static, so that Java callers reach it without going through INSTANCE.
     */
    @JvmStatic
    fun registeredNames(): List<String> = constantsOf(org.eclipse.lsp4j.SemanticTokenTypes::class.java)
}

/** The semantic token modifiers that the client knows: those of the protocol. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = constantsOf(org.eclipse.lsp4j.SemanticTokenModifiers::class.java)
}

/**
 * Reads every public static field of the lsp4j constants class, skipping deprecated ones. Each
 * field must hold a String.
 */
private fun constantsOf(names: Class<*>) = names.fields
    .filter { Modifier.isStatic(it.modifiers) && !it.isAnnotationPresent(java.lang.Deprecated::class.java) }
    .map { it.get(null) as String }
