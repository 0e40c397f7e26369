package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** The values of the protocol's enumerations that the client supports: all of them. */
object CapabilityValues {
    @JvmField
    val symbolKinds: List<SymbolKind> = SymbolKind.entries

    @JvmField
    val completionItemKinds: List<CompletionItemKind> = CompletionItemKind.entries

    @JvmField
    val symbolTags: List<SymbolTag> = SymbolTag.entries

    @JvmField
    val diagnosticTags: List<DiagnosticTag> = DiagnosticTag.entries
}
