package dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.features.hierarchy.typeHierarchy.TypeHierarchyPrepareLambda
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.SubtypesTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.SupertypesTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.TypeHierarchyItemAdapter

/**
 * The type hierarchy through the language servers: the IDE's type hierarchy action at the caret asks
 * it for the trees, and it builds their nodes.
 */
open class LanguageServerTypeHierarchySupport {
    /**
     * Prepares the type hierarchy item at the caret on each server that supports it, and answers the
     * supertypes and subtypes trees of the first one prepared; null when no server prepares one.
     */
    suspend fun createTreeStructures(project: Project, editor: Editor, file: VirtualFile): Pair<SupertypesTreeStructure, SubtypesTreeStructure>? {
        // Only servers that both provide the feature and are offered it by the client's
        // capabilities are asked.
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.typeHierarchy, ClientFeatures.TextDocument.typeHierarchy)
        }
        for (server in servers) {
            // The caret offset is converted per server, since each may use its own position
            // encoding. The document is read under a read action.
            val position = readAction { server.positionEncoding.toPosition(editor.document, editor.caretModel.offset) }
            // A server that answers null or an empty list is skipped, and the next one is tried.
            val item = TypeHierarchyPrepareLambda(DocumentUri.of(file).asIdentifier(), position)(server.serverProvider.server)
                ?.firstOrNull() ?: continue
            // Only the first prepared item is used. Built without a parent, it becomes the base
            // node that both trees share.
            val base = createNodeDescriptor(project, null, TypeHierarchyItemAdapter(item))
            // Both trees get the server that prepared the item.
            return SupertypesTreeStructure(project, server, this, base) to SubtypesTreeStructure(project, server, this, base)
        }
        return null
    }

    /** The node of [item] below [parent], or the base node without a parent. */
    open fun createNodeDescriptor(project: Project, parent: LanguageServerHierarchyNodeDescriptor?, item: LanguageServerHierarchyItem) =
        LanguageServerHierarchyNodeDescriptor(project, parent, item, parent == null)
}
