/*
 * Shows a language server's message to the user as either an IDE notification or a modal dialog,
 * chosen by the display type. A notification gets a severity mapped from the LSP message type and
 * is created in the support's ShowMessage group. Any other display type opens a message dialog
 * with an icon looked up for the message type.
 */
package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.MessageDisplayType
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

private class ShowMessageCoroutine(
    private val params: MessageParams,
    private val displayType: MessageDisplayType,
    private val support: ClientWindowUserInterfaceSupport,
    private val title: String,
    private val client: IdeLanguageClientImpl
) {

    suspend operator fun invoke() {
        // The icon depends only on the message type and is passed to the dialog branch.
        val icon = IdeLanguageClientImpl.messageIcons.iconFor(params.type)

        if (displayType == MessageDisplayType.Notification) {
            // Only Error and Warning get matching severities; Info, Log and any other type become
            // INFORMATION, so a Log message shows as an information notification.
            val notificationType = when (params.type) {
                MessageType.Error -> NotificationType.ERROR
                MessageType.Warning -> NotificationType.WARNING
                else -> NotificationType.INFORMATION
            }

            val notification = support.getMessageGroup(LanguageServerMessageGroupType.ShowMessage)
                .createNotification(title, params.message, notificationType)
            // The notification is raised for the client's project.
            notification.notify(client.project)
        } else {
            // Every display type other than Notification ends here, showing the raw message text
            // under the given title.
            Messages.showMessageDialog(client.project, params.message, title, icon)
        }
    }

}
