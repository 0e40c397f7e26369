package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.ide.BrowserUtil
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import dev.ide.lsp.impl.IdeLanguageClientImpl
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import javax.swing.Icon

/**
 * How the client shows what a server asks of the IDE's window: its messages, its message requests and
 * its documents. Runs on the EDT.
 */
open class ClientWindowUserInterfaceSupport {
    /**
     * The default getMessageType never picks Dialog, so only an override chooses it.
     */
    enum class MessageDisplayType { Suppressed, Notification, Dialog }

    /**
     * Each value names the notification group "LanguageServer.<value>" that getMessageGroup looks
     * up, e.g. "LanguageServer.ShowMessage".
     */
    enum class LanguageServerMessageGroupType { ShowMessage, RenameError }

    /** Log messages are suppressed, the others are notifications. */
    open fun getMessageType(params: MessageParams): MessageDisplayType =
        if (params.type == MessageType.Log) MessageDisplayType.Suppressed else MessageDisplayType.Notification

    /** Shows the message as a notification, or as a dialog with the icon for its type. */
    open fun displayMessage(
        params: MessageParams, displayType: MessageDisplayType, title: String, project: Project, iconFor: (MessageType) -> Icon,
    ) {
        // Any display type other than Notification falls through to a dialog.
        if (displayType == MessageDisplayType.Notification) {
            // Info, Log and a null type all map to INFORMATION.
            val notificationType = when (params.type) {
                MessageType.Error -> NotificationType.ERROR
                MessageType.Warning -> NotificationType.WARNING
                else -> NotificationType.INFORMATION
            }
            getMessageGroup(LanguageServerMessageGroupType.ShowMessage)
                .createNotification(title, params.message, notificationType)
                .notify(project)
        } else {
            Messages.showMessageDialog(project, params.message, title, iconFor(params.type))
        }
    }

    /** Shows the request's actions, and answers the one chosen, or null when none is. */
    open fun displayMessageRequest(params: ShowMessageRequestParams, title: String, project: Project): MessageActionItem? {
        // A null action list is treated as empty.
        val actions = params.actions.orEmpty()
        val icon = IdeLanguageClientImpl.messageIcons.iconFor(params.type)
        // Button 0 is the default. An index outside the actions, as when the dialog is closed
        // without a choice, answers null.
        return actions.getOrNull(Messages.showDialog(project, params.message, title, actions.map { it.title }.toTypedArray(), 0, icon))
    }

    /** Opens the document at its selection, or an external one in the browser; answers whether it could. */
    open fun showDocument(params: ShowDocumentParams, project: Project): ShowDocumentResult {
        // Only an explicit true opens the browser. A null flag opens the document in an editor.
        if (params.external == true) {
            // The browser call gives no result, so this answers true once it is asked to open the
            // uri.
            BrowserUtil.browse(params.uri)
            return ShowDocumentResult(true)
        }
        val file = LocalFileSystem.getInstance().findFileByNioFile(DocumentUri.of(params.uri).toPath())
        // A file missing from the file system, or one without a text document, answers false.
        val document = file?.let { FileDocumentManager.getInstance().getDocument(it) } ?: return ShowDocumentResult(false)
        // The selection is in the encoding of the server that owns this support instance, found by
        // identity. Without a match, utf-16 applies.
        val encoding = LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.descriptor.clientCustomization.windowUserInterfaceSupport === this }
            .firstOrNull()?.positionEncoding ?: PositionEncoding.UTF16
        // Without a selection the editor opens at the start of the file.
        val offset = params.selection?.let { encoding.toOffset(document, it.start) } ?: 0
        // Focus moves to the editor only when the server asked for it with true.
        val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset), params.takeFocus == true)
        // A null editor means the file couldn't open as text, and the answer is false.
        return ShowDocumentResult(editor != null)
    }

    /** The notification group of the messages of [type]. */
    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup =
        NotificationGroupManager.getInstance().getNotificationGroup("LanguageServer.$type")
}
