/*
 * Renames the symbol under the caret through language servers. It first asks servers that support
 * linked editing ranges for the ranges at the caret, and the first non-empty answer starts
 * in-place editing. Otherwise each rename-capable server in turn may prepare the rename; the user
 * is asked for a new name, the rename request is sent, and the returned workspace edit is applied
 * inside a write command. Server work runs in a modal progress coroutine, with document reads
 * inside read actions and UI calls on the EDT. User-facing texts come from a message bundle, and
 * their keys are stored encoded in the companion and decoded once on demand.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/**
 * Everything it needs (project, editor, file) is pulled from the data context on each call. Being
 * DumbAware keeps it usable while indexes are being built.
 */
class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {

    override fun getPresentableText(): String {
        return LanguageServerMessageBundle.i18n(decodeString(-28681, 28629))
    }

    /**
     * Interactive entry point, required to run on the EDT. It returns silently when the project,
     * editor or file is missing. The caret offset is captured before the modal progress starts, so
     * later caret moves do not change the rename target.
     */
    override fun performRename() {
        ThreadingAssertions.assertEventDispatchThread()
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset
        val uri = DocumentUri.of(virtualFile)

        // The modal progress blocks the EDT until the coroutine ends. Linked editing takes
        // precedence, and the dialog-based rename runs only when no server returned linked ranges.
        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decodeString(-28684, 31993))) {
            if (!renameWithLinkedEditingRanges(project, uri, virtualFile, editor, document, offset)) {
                performInteractiveLanguageServerRename(project, virtualFile, editor, offset, uri)
            }
        }
    }

    /**
     * Variant that takes the name directly and may only run in unit test mode. It skips linked
     * editing and the input dialog and tries servers in order. applyRename returns true whenever
     * the request does not fail, even if the server sent no edit, so the first server that answers
     * without error ends the loop.
     */
    override fun performRename(newName: String) {
        assert(ApplicationManager.getApplication().isUnitTestMode) { decodeString(-28679, -26891) }
        ThreadingAssertions.assertEventDispatchThread()
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset
        val uri = DocumentUri.of(virtualFile)

        // When no server qualifies, it returns before any progress UI is shown.
        val renameConfigurations = LanguageServerManager.getInstance(project).findServerConfigurations { server -> isRenameSupported(virtualFile, server) }
        if (renameConfigurations.isEmpty()) {
            return
        }
        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decodeString(-28682, -2867))) {
            for (server in renameConfigurations) {
                // The position is computed per server because each server has its own position
                // encoding. The read action is needed to read the document.
                val position = readAction { server.positionEncoding.toPosition(document, offset) }
                if (applyRename(server, uri.asIdentifier(), position, newName)) {
                    break
                }
            }
        }
    }

    /**
     * Walks the rename-capable servers, and the first one that reports handling the rename ends
     * the method. A ResponseErrorException from a request stops the loop and is passed on. If
     * every server declines, the error stays null and showRenameFailure still runs on the EDT.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project, virtualFile: VirtualFile, editor: Editor, editorOffset: Int, uri: DocumentUri
    ) {
        val renameConfigurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { server -> isRenameCapable(virtualFile, server) }
        var error: ResponseErrorException? = null
        try {
            val document = uri.asIdentifier()
            for (server in renameConfigurations) {
                if (performInteractiveLanguageServerRename(project, server, editor, editorOffset, virtualFile, document)) {
                    return
                }
            }
        } catch (e: ResponseErrorException) {
            error = e
        }
        withContext(Dispatchers.EDT) {
            showRenameFailure(editor, error)
        }
    }

    /**
     * A server qualifies only when both the server capability and the matching client feature are
     * present for this file.
     */
    private fun isRenameSupported(file: VirtualFile, server: LanguageServerConfiguration<*>): Boolean {
        return server.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
    }

    private fun isRenameCapable(file: VirtualFile, server: LanguageServerConfiguration<*>): Boolean {
        return server.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
    }

    /**
     * Same check as for rename, using the linked editing range server capability and client
     * feature.
     */
    private fun isLinkedEditingRangeSupported(file: VirtualFile, server: LanguageServerConfiguration<*>): Boolean {
        return server.isSupported(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges)
    }

    /**
     * Converts an editor offset into an LSP Position with the server's encoding. Callers wrap this
     * in a read action.
     */
    private fun toPosition(server: LanguageServerConfiguration<*>, editor: Editor, offset: Int): Position {
        return server.positionEncoding.toPosition(editor.document, offset)
    }

    private fun toPosition(server: LanguageServerConfiguration<*>, document: Document, offset: Int): Position {
        return server.positionEncoding.toPosition(document, offset)
    }

    /**
     * Returns false so the next server is tried: when prepareRename is supported but the server
     * answers null, or when no identifier text can be found. Returns true once this server has
     * been chosen, including when the user cancels the dialog, so a cancel neither falls through
     * to another server nor triggers the failure display.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project, server: LanguageServerConfiguration<*>, editor: Editor, editorOffset: Int, virtualFile: VirtualFile, uri: TextDocumentIdentifier
    ): Boolean {
        val position = readAction { toPosition(server, editor, editorOffset) }

        // Passing null for the client feature means only the server capability decides. Without
        // prepareRename, renameResult stays null and the identifier is found locally.
        val renameSupported = server.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)
        val renameResult = if (renameSupported) server.sendRequestAsync { it.textDocumentService.prepareRename(PrepareRenameParams(uri, position)) } else null

        if (renameSupported && renameResult == null) {
            return false
        }
        val name = readAction { getIdentifierText(editor, renameResult, server, editorOffset) } ?: return false
        // The dialog is prefilled with the current name, and a null result means the user
        // cancelled.
        val newName = withContext(Dispatchers.EDT) {
            val message = RefactoringBundle.message("rename.0.and.its.usages.to", name)
            Messages.showInputDialog(project, message, RefactoringBundle.message("rename.title"), null, name)
        } ?: return true

        // Errors are reported by applyRename itself as notifications, so this server counts as
        // having handled the rename either way.
        withContext(Dispatchers.EDT) {
            applyRename(server, uri, position, newName)
        }

        return true
    }

    /**
     * Sends the rename request and applies any returned edit as one undoable write command in the
     * server's project. Returns false only after a read-only document or a server error has been
     * reported as a notification.
     */
    internal suspend fun applyRename(
        server: LanguageServerConfiguration<*>, uri: TextDocumentIdentifier, position: Position, name: String
    ): Boolean {
        try {
            val edit = server.sendRequestAsync { it.textDocumentService.rename(RenameParams(uri, position, name)) }
            if (edit != null) {
                writeCommandAction(
                    server.project,
                    RefactoringBundle.message(decodeString(-28677, 31750))
                ) {
                    applyWorkspaceEdit(server, edit)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown untouched so that stopping the progress ends the coroutine
            // rather than being turned into a result.
            throw e
        } catch (e: ReadOnlyModificationException) {
            // Raised when the workspace edit touches a read-only document. It is reported in the
            // RenameError message group of the server's client customization.
            server.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decodeString(-28683, 9395)),
                    LanguageServerMessageBundle.i18n(decodeString(-28688, 31009)),
                    NotificationType.ERROR
                ).notify(server.project)
            return false
        } catch (e: ResponseErrorException) {
            // The server's message is HTML-escaped so its text is not read as markup, and it is
            // shown with the error code. Without a message, a generic text is used.
            val responseError = e.responseError
            val content: String?
            if (responseError?.message != null) {
                content = LanguageServerMessageBundle.i18n(decodeString(-28687, -26016), responseError.code, MarkupEscaping.escapeForHtml(responseError.message))
            } else {
                content = LanguageServerMessageBundle.i18n(decodeString(-28678, 10491))
            }
            server.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decodeString(-28685, -2305)),
                    content, NotificationType.ERROR
                ).notify(server.project)
            return false
        }
        return true
    }

    /**
     * For each server that supports linked editing, it requests ranges at the caret and skips null
     * or empty answers. It takes the initial name from the text of the first range, then starts
     * linked editing on the EDT with all ranges. It returns true after the first server with
     * ranges, or false if none had any.
     */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project, uri: DocumentUri, virtualFile: VirtualFile, editor: Editor, document: Document, fileOffset: Int
    ): Boolean {
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { server -> isLinkedEditingRangeSupported(virtualFile, server) }

        for (server in configurations) {
            val position = readAction { toPosition(server, document, fileOffset) }

            val params = LinkedEditingRangeParams()
            params.textDocument = uri.asIdentifier()
            params.position = position

            val ranges = server.sendRequestAsync { it.textDocumentService.linkedEditingRange(params) }
            if (ranges == null || ranges.ranges.isEmpty()) {
                continue
            }

            // Only the first range is used to read the current name. The full ranges object goes
            // into the target.
            val textRange = readAction { toTextRange(server, document, ranges) }
            val initialName = textRange.subSequence(document.charsSequence).toString()
            val target = LinkedEditingRangeTarget(
                initialName,
                DocumentUri.of(virtualFile),
                fileOffset,
                server.id,
                ranges,
            )

            withContext(Dispatchers.EDT) {
                startLinkedEditing(editor, target)
            }

            return true
        }
        return false
    }

    /**
     * Maps the prepareRename answer to a text range, and must run inside a read action. A null
     * answer (prepareRename unsupported) or a default-behavior answer uses the local identifier
     * lookup at the offset. A Range or a PrepareRenameResult is converted with the server's
     * encoding. A third-case answer with isDefaultBehavior false yields null, and the caller then
     * returns false.
     */
    private fun getIdentifierText(
        editor: Editor, renameResult: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?,
        server: LanguageServerConfiguration<*>, editorOffset: Int
    ): String? {
        val documentText = editor.document.charsSequence
        val textRange = if (renameResult == null) {
            server.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(editor.document, editorOffset, null)
        } else if (renameResult.isFirst) {
            rangeToTextRange(server.positionEncoding, editor.document, renameResult.first)
        } else if (renameResult.isSecond) {
            rangeToTextRange(server.positionEncoding, editor.document, renameResult.second.range)
        } else if (renameResult.isThird && renameResult.third.isDefaultBehavior) {
            server.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(editor.document, editorOffset, null)
        } else null

        return textRange?.let { textRange.subSequence(documentText).toString() }
    }

    /**
     * Runs inside the write command opened by applyRename.
     */
    private fun applyWorkspaceEdit(server: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        WorkspaceEditApplier.applyEdit(server.positionEncoding, edit)
    }

    private fun toTextRange(
        server: LanguageServerConfiguration<*>,
        document: Document,
        ranges: LinkedEditingRanges,
    ): TextRange {
        // Requires a non-empty list, which renameWithLinkedEditingRanges checks before calling.
        return rangeToTextRange(server.positionEncoding, document, ranges.ranges.first())
    }

    // Strings of this class are kept encoded and decoded on first use.
    private companion object {
        /**
         * Seven-entry table, cycled by character index modulo 7 and combined with a segment key
         * while unpacking.
         */
        private val TABLE_MASK = intArrayOf(111, 37, 27, 34, 90, 45, 43)

        /**
         * Table of 256 entries, indexed by the low byte of an encoded string's first character,
         * that yields the seed for decodeString.
         */
        private val CHAR_KEYS = intArrayOf(
            102, 247, 65, 211, 149, 194, 237, 165, 167, 24,
            73, 119, 188, 217, 195, 130, 254, 77, 253, 205,
            162, 59, 61, 224, 76, 16, 206, 152, 190, 198,
            246, 54, 168, 60, 146, 235, 202, 107, 106, 178,
            251, 192, 26, 63, 108, 10, 4, 17, 138, 75,
            13, 161, 210, 109, 252, 79, 36, 225, 193, 45,
            153, 18, 157, 145, 139, 140, 243, 182, 97, 56,
            208, 230, 86, 78, 135, 166, 196, 55, 191, 89,
            33, 27, 93, 3, 116, 87, 131, 115, 156, 99,
            141, 160, 174, 159, 28, 85, 58, 248, 47, 172,
            71, 123, 127, 185, 125, 132, 201, 112, 48, 244,
            242, 175, 94, 249, 32, 129, 111, 169, 74, 226,
            35, 117, 227, 204, 142, 44, 133, 23, 221, 229,
            255, 124, 22, 84, 220, 121, 51, 8, 70, 40,
            241, 144, 96, 151, 223, 219, 183, 39, 239, 20,
            171, 203, 110, 128, 215, 231, 214, 14, 177, 6,
            62, 52, 143, 134, 37, 187, 57, 53, 213, 9,
            30, 1, 81, 207, 245, 199, 64, 216, 250, 233,
            25, 91, 0, 92, 114, 148, 66, 50, 164, 21,
            2, 49, 218, 180, 11, 150, 236, 29, 173, 154,
            67, 15, 155, 82, 34, 163, 234, 90, 136, 46,
            19, 95, 222, 209, 38, 181, 105, 113, 12, 98,
            104, 101, 186, 69, 170, 43, 200, 7, 41, 184,
            232, 212, 31, 147, 238, 126, 240, 122, 83, 42,
            88, 176, 103, 228, 118, 137, 80, 100, 189, 158,
            120, 72, 68, 197, 179, 5,
        )

        /**
         * Parallel arrays sharing one slot index: the unpacked encoded form, and the decoded
         * result cached after first use.
         */
        private val encodedStrings = arrayOfNulls<String>(12)
        private val decodedStrings = arrayOfNulls<String>(12)

        /**
         * The second call starts at the slot count returned by the first, so both segments fill
         * one array without overlapping.
         */
        init {
            val count = unpackStrings("", 50, 2, 0)
            unpackStrings("", 19, 97, count)
        }

        // Each segment holds chunks prefixed by their length, except the first one.
        private fun unpackStrings(data: String, firstLength: Int, key: Int, start: Int): Int {
            var count = start
            var offset = 0
            var length = firstLength
            while (offset < data.length) {
                val chars = data.substring(offset, offset + length).toCharArray()
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (key xor TABLE_MASK[i % 7])).toChar()
                }
                encodedStrings[count++] = String(chars).intern()
                offset += length
                if (offset >= data.length) {
                    return count
                }
                length = data[offset].code
                offset++
            }
            return count
        }

        /**
         * Takes the slot from the low 16 bits of id xor 0xffff8ff1. For example, an id whose low
         * 16 bits are 0x8FF3 maps to slot 2.
         */
        private fun decodeString(id: Int, key: Int): String {
            val index = (id xor 0xffff8ff1.toInt()) and 0xffff
            if (encodedStrings[index] == null) return ""
            // Returns the cached result, so each slot is decoded at most once.
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index]!!.toCharArray()
            // The starting keys for even and odd positions are the key's low byte and its second
            // byte, each minus the seed, wrapped into 0..255. For example, low byte 48 with seed
            // 80 gives -32, which becomes 224.
            val seed = CHAR_KEYS[chars[0].code and 0xff]
            var evenKey = (key and 0xff) - seed
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((key and 0xffff) ushr 8) - seed
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate running keys. After each character, its lane key
            // is rotated right by 3 bits within 8 bits and XORed with the decoded character. Each
            // character therefore depends on every earlier character in the same lane.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Interning lets repeated lookups share one String instance, which is stored in the
            // cache before being returned.
            val decoded = String(chars).intern()
            decodedStrings[index] = decoded
            return decoded
        }
    }
}
