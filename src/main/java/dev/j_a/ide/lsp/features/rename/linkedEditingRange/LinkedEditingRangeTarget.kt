package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/** What linked editing edits: the [ranges] that the server [serverId] linked at [offset] of [uri], now holding [name]. */
class LinkedEditingRangeTarget(
    val name: String,
    val uri: DocumentUri,
    val offset: Int,
    val serverId: String,
    val ranges: LinkedEditingRanges,
)
