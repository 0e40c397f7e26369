/*
 * Connects a language server's callbacks to the IDE. Diagnostics and refresh requests go out on
 * project message-bus topics, workspace edits run inside a write command, messages and documents
 * are shown on the EDT, and work-done progress goes to a ProgressManager. Partial results are
 * routed to handlers kept by the server holder. Two pieces of state are filled in after
 * construction by setServerHolder and setConfiguration; several callbacks check that they are set
 * and log or return a default otherwise. Log texts come from a string table in the companion
 * object, decoded on first use by decrypt.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.CapabilitiesStoreImpl
import dev.j_a.ide.lsp.ProgressManager
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressNotification
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

/**
 * Intellij implementation of [IdeLanguageClient].
 *
 * It receives callbacks from the [LanguageServer] and propagates them to the correct destination.
 */
internal class IdeLanguageClientImpl(
    val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    private val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) :
    IdeLanguageClient, LanguageClientAdapter {

    /**
     * Set by setServerHolder. It is read by the progress callback below and by
     * dispatchNotification. dispatchNotification does not check that it is set, so partial-result
     * notifications must not arrive before setServerHolder has run.
     */
    private lateinit var serverHolder: ServerHolder<out LanguageServer>

    /**
     * Set by setConfiguration. It supplies the position encoding for workspace edits and the
     * server name used for dialog titles, and it is passed to diagnostics and refresh listeners.
     * Callers test isInitialized before reading it, except requestRefresh, which only asserts.
     */
    private lateinit var configuration: LanguageServerConfiguration<*>

    /** Capabilities registered dynamically by the server. */
    fun getCapabilitiesStore(): ServerCapabilitiesStore = capabilitiesStore
    /**
     * One store per client instance. Every registration and unregistration the server sends is
     * forwarded here in order, and the getter above exposes the same object.
     */
    private val capabilitiesStore: ServerCapabilitiesStore = CapabilitiesStoreImpl()

    // documents currently managed by this client
    private val managedUris = CopyOnWriteArraySet<DocumentUri>()

    /**
     * Returns the sequence passed to the constructor unchanged.
     */
    override fun getWorkDoneSequence(): IntWorkDoneSequence = workDoneSequence

    /**
     * The lambda handed to ProgressManager receives a token and turns it into a partial-result
     * completion for that token. It is built during construction, so it may run before a server
     * holder exists.
     */
    private val progressManager: ProgressManager =
        ProgressManager(project) { token ->
            if (!::serverHolder.isInitialized) {
                // Without a server holder there is no handler map to consult, so the token is only
                // logged and nothing else happens.
                LOG.warn(decrypt(594, -30904) + token)
            } else {
                // Passing null data makes dispatchNotification call onCompleted on the token's
                // handler, if one is registered. This runs in the server holder's coroutine scope
                // rather than inside the ProgressManager call.
                serverHolder.coroutineScope.launch {
                    dispatchNotification(token, null)
                }
            }
        }

    /** Logs an error if the client capabilities don't include the `feature`. */
    private fun requireFeature(feature: ClientFeature) {
        // Only logs an error; callers continue either way. For example, createProgress still
        // creates the progress when the feature is missing.
        if (feature !in clientCapabilities) LOG.error(decrypt(607, -13846) + feature)
    }

    /**
     * Must run before any partial-result notification reaches dispatchNotification.
     */
    fun setServerHolder(holder: ServerHolder<*>) {
        serverHolder = holder
    }

    /**
     * Must run before diagnostics or refresh requests arrive, because requestRefresh reads this
     * value without a fallback.
     */
    fun setConfiguration(config: LanguageServerConfiguration<*>) {
        configuration = config
    }

    /** Cancels work done progress tracking and releases resources. */
    fun stopProgressTracking() {
        // CancellationException is rethrown so coroutine cancellation still propagates. Any other
        // exception is logged as a warning and swallowed, so stopping progress tracking never
        // fails the caller.
        try {
            progressManager.stopAll()
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (exception: Exception) {
            // The warning goes to the logger named after RunSafely's class, not to this class's
            // LOG.
            Logger.getInstance(RunSafely.javaClass)
                .warn(decrypt(599, 8218), exception)
        }
    }

    /**
     * A document counts as managed only if manage added its URI and unmanage has not removed it
     * since.
     */
    override fun isManaged(uri: DocumentUri): Boolean =
        uri in managedUris

    /**
     * Returns false when the file's URI is already in the set, so managing the same file twice
     * keeps a single entry.
     */
    override fun manage(file: VirtualFile): Boolean =
        managedUris.add(DocumentUri.of(file))

    /**
     * Returns false and logs an error when the URI was not being managed. Removing an unknown URI
     * is reported but otherwise harmless.
     */
    override fun unmanage(uri: DocumentUri): Boolean =
        managedUris.remove(uri)
            .also {
                if (!it) LOG.error(decrypt(597, -32271) + uri)
            }

    /**
     * Logs the token at debug level and hands it to the progress manager for tracking.
     */
    fun onWorkDoneToken(token: Either<String, Int>) {
        LOG.debug(decrypt(593, 23313) + token)
        progressManager.register(token)
    }

    /**
     * Each registration in the params is passed to the store, in the order received.
     */
    override suspend fun registerCapabilities(params: RegistrationParams) =
        params.registrations.forEach(capabilitiesStore::register)

    /**
     * Mirrors registerCapabilities, taking the server's unregisterations list.
     */
    override suspend fun unregisterCapabilities(params: UnregistrationParams) =
        params.unregisterations.forEach(capabilitiesStore::unregister)

    /**
     * Answers applied=false without touching any document when no configuration is set. Otherwise
     * it applies the edit and reports true; an exception thrown by the edit propagates instead of
     * producing a false response.
     */
    override suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!::configuration.isInitialized) {
            LOG.error(decrypt(585, -15717))
            return ApplyWorkspaceEditResponse(false)
        }

        // When the server gives no label, a localized default names the undoable command.
        val label = params.label ?: LanguageServerMessageBundle.i18n(decrypt(604, 19212))

        // writeCommandAction runs the edit as one undoable command under write access. The
        // configured position encoding is passed so that server positions can be mapped onto
        // document text.
        writeCommandAction(project, label) {
            WorkspaceEditApplier.applyEdit(configuration.positionEncoding, params.edit)
        }

        // Documents are committed on the EDT after the edit, so the PSI reflects the new text
        // before the server is told the edit was applied.
        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }
        return ApplyWorkspaceEditResponse(true)
    }

    override fun telemetryEvent(`object`: Any?) {
        // telemetry events are ignored
    }

    /**
     * Without a configuration the diagnostics are dropped after an error log, because both the
     * listeners and requestRefresh need it.
     */
    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!::configuration.isInitialized) {
            LOG.error(decrypt(603, 22170))
            return
        }

        // The synchronous publisher calls every subscriber's receivedPushDiagnostics and then
        // every subscriber's afterReceivedPushDiagnostics, giving listeners two ordered phases for
        // the same params.
        project.messageBus
            .syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
            .apply {
                receivedPushDiagnostics(configuration, params)
                afterReceivedPushDiagnostics(configuration, params)
            }

        // After listeners have the diagnostics, a refresh is requested for only the document named
        // in the params.
        requestRefresh(
            EditorRefreshReason.TextDocumentPushDiagnostics,
            DocumentUri.of(params.uri)
        )
    }

    /**
     * Every message is logged at debug level with its type, even ones that are later suppressed.
     */
    override suspend fun showMessage(params: MessageParams) {
        with(descriptor.serverSupport.logger) {
            debug(decrypt(606, -3261) + params.type + decrypt(600, -2779) + params.message)
        }

        // The descriptor's customization decides how each message type is displayed; a Suppressed
        // result ends the call with no UI.
        val windowUserInterfaceSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val clientDisplayType = windowUserInterfaceSupport.getMessageType(params)

        if (clientDisplayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) {
            return
        }

        // The title is the server's reported name. It falls back to a localized default when no
        // configuration is set or the server info or its name is null.
        val title = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decrypt(596, 27123))

        // Display happens on the EDT. Icons are chosen by messageIcons, so Error and Warning get
        // their own icons and other types the information icon.
        withContext(Dispatchers.EDT) {
            windowUserInterfaceSupport.displayMessage(params, clientDisplayType, title, project) { type ->
                messageIcons.iconFor(type)
            }
        }
    }

    /**
     * In unit-test mode the method returns null, meaning no action was chosen, and no dialog is
     * shown.
     */
    override suspend fun showMessageRequest(requestParams: ShowMessageRequestParams): MessageActionItem? {
        if (ApplicationManager.getApplication().isUnitTestMode) {
            // no dialog is displayed during the unit tests
            return null
        }

        // Uses the same title fallback as showMessage.
        val title = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decrypt(602, 5426))

        // The user's chosen item, or null, comes from the customization's dialog shown on the EDT.
        return withContext(Dispatchers.EDT) {
            descriptor.clientCustomization.windowUserInterfaceSupport.displayMessageRequest(requestParams, title, project)
        }
    }

    /**
     * Showing a document is delegated to the customization on the EDT, and its result is returned
     * to the server unchanged.
     */
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult =
        withContext(Dispatchers.EDT) { descriptor.clientCustomization.windowUserInterfaceSupport.showDocument(params, project) }

    /**
     * Log messages from the server are accepted and discarded.
     */
    override suspend fun logMessage(params: MessageParams) {
    }

    /**
     * Each folder found by the descriptor for this project is converted to the LSP type, keeping
     * the descriptor's order.
     */
    override suspend fun workspaceFolders(): List<WorkspaceFolder> =
        descriptor.workspaceFolders.findWorkspaceFolders(project).map {
            WorkspaceFolderConverter.convert(it)
        }

    /**
     * One value is produced per requested item, in the same order, as the LSP
     * workspace/configuration response expects.
     */
    override suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any> {
        val clientConfiguration = descriptor.clientConfiguration
        return params.items
            .map {
                clientConfiguration.getConfigurationValue(it)
            }
    }

    /**
     * The feature check only logs; the token is registered with the progress manager even when the
     * capability was not announced.
     */
    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        requireFeature(ClientFeatures.Window.workDoneProgressCreate)
        progressManager.create(params.token)
    }

    /**
     * A Left value is a work-done notification handled by the progress manager; a Right value is a
     * partial-result payload routed to its handler. Either branch throws IllegalArgumentException
     * when the token is null.
     */
    override fun notifyProgress(params: ProgressParams) {
        when {
            params.value.isLeft -> {
                // A null cancellable flag is treated as false, and percentage is passed on as is,
                // including null.
                requireFeature(ClientFeatures.Window.workDoneProgressCreate)

                val token: Either<String, Int> = requireNotNull(params.token) { decrypt(595, -23748) }

                val notification: WorkDoneProgressNotification = params.value.left

                when (notification) {
                    is WorkDoneProgressBegin -> progressManager.begin(
                        token,
                        notification.title,
                        notification.message,
                        notification.cancellable == true,
                        notification.percentage,
                    )

                    is WorkDoneProgressReport -> progressManager.report(
                        token,
                        notification.message,
                        notification.cancellable == true,
                        notification.percentage,
                    )

                    is WorkDoneProgressEnd -> progressManager.end(
                        token,
                        notification.message,
                    )
                }
            }
            // Partial results skip the feature check and are dispatched on the calling thread;
            // only the handler's own work is launched in a coroutine.
            params.value.isRight -> {
                val token: Either<String, Int> = requireNotNull(params.token) { decrypt(592, -21122) }

                dispatchNotification(token, params.value.right)
            }
        }
    }

    /**
     * Trace output from the server is discarded.
     */
    override fun logTrace(params: LogTraceParams) {
    }

    /**
     * Semantic tokens, code lenses, inlay hints, inlay values and workspace diagnostics all go
     * through requestRefresh without a URI, so they are not tied to one document.
     */
    override suspend fun refreshSemanticTokens() {
        requestRefresh(EditorRefreshReason.SemanticTokens)
    }

    override suspend fun refreshCodeLenses() {
        requestRefresh(EditorRefreshReason.CodeLenses)
    }

    override suspend fun refreshInlayHints() {
        requestRefresh(EditorRefreshReason.InlayHints)
    }

    override suspend fun refreshInlayValues() {
        requestRefresh(EditorRefreshReason.InlayValues)
    }

    override suspend fun refreshWorkspaceDiagnostics() {
        requestRefresh(EditorRefreshReason.WorkspaceDiagnostics)
    }

    /**
     * A null uri means the refresh is not limited to a single document; only publishDiagnostics
     * passes one.
     */
    private fun requestRefresh(
        reason: EditorRefreshReason,
        uri: DocumentUri? = null,
    ) {
        // The assert is checked only when JVM assertions are enabled. Otherwise a missing
        // configuration surfaces when it is read below, as an
        // UninitializedPropertyAccessException.
        assert(::configuration.isInitialized) { decrypt(598, -2765) }

        // Like diagnostics, listeners receive refreshRequested first and then
        // afterRefreshRequested, synchronously.
        project.messageBus
            .syncPublisher(LanguageServerRefreshListener.TOPIC)
            .apply {
                refreshRequested(configuration, reason, uri)
                afterRefreshRequested(configuration, reason, uri)
            }
    }

    /**
     * Looks up the handler for the token in the server holder's map. With no handler the data is
     * dropped after a debug log.
     */
    private fun dispatchNotification(
        token: Either<String, Int>,
        data: Any?,
    ) {
        val workDoneHandler = serverHolder.partialResultHandlers[token]
        if (workDoneHandler == null) {
            if (LOG.isDebugEnabled) {
                LOG.debug(decrypt(605, -20116) + token)
            }
            return
        }

        // missing data or an empty JSON array ends the partial result progress
        if (data == null || (data is JsonArray && data.isEmpty)) {
            LOG.debug(decrypt(584, 5892) + token)
            workDoneHandler.coroutineScope.launch {
                workDoneHandler.onCompleted()
            }
            return
        }

        // Any other non-null value fails the assert when assertions are on, and the cast below
        // throws ClassCastException otherwise.
        assert(data is JsonArray) { decrypt(586, 27964) }
        val array = data as JsonArray
        // The handler runs in its own coroutine scope, so this method returns before the partial
        // result is processed.
        workDoneHandler.coroutineScope.launch {
            workDoneHandler.onPartialResult(array)
        }
    }

    /** The icons of the message types. */
    object messageIcons {
        /**
         * Error and Warning get dedicated icons; Info, Log and any other type get the information
         * icon.
         */
        fun iconFor(type: MessageType): Icon =
            when (type) {
                MessageType.Error -> Messages.getErrorIcon()
                MessageType.Warning -> Messages.getWarningIcon()
                else -> Messages.getInformationIcon()
            }
    }

    companion object {
        /**
         * encryptedStrings holds the encoded entries built by init. decryptedStrings caches each
         * decoded result at the same index. Both have 21 slots.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        // builds the encoded string table
        init {
            // Reads up to two character blocks made of length-prefixed segments. Each block's
            // first segment length is fixed (19, then 16). After a segment, the character at the
            // next offset gives the next segment's length. Entries are stored in order at count.
            val strings = arrayOfNulls<String>(21)
            var count = 0
            var data = ""
            var dataLength = data.length
            var segmentLength = 19
            var offset = -1
            var key = 70
            var secondBlock = false
            // The loop continues while the current block has characters.
            while (dataLength > 0) {
                // Skips the length character before each segment; for the first segment, this
                // moves the start offset from -1 to 0.
                offset++
                val chars = data.substring(offset, offset + segmentLength).toCharArray()
                var index = 0
                do {
                    // Each character is XORed with key xor a mask that cycles through seven values
                    // by index % 7. For example, with key 70, index 0 uses 70 xor 29 = 91.
                    val mask = when (index % 7) {
                        0 -> 29
                        1 -> 114
                        2 -> 99
                        3 -> 126
                        4 -> 106
                        5 -> 112
                        else -> 65
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                offset += segmentLength
                // If the block has more characters, that character is the next segment's length
                // and the loop continues.
                if (offset < dataLength) {
                    segmentLength = data[offset].code
                    continue
                }
                // Stops after the second block; otherwise it switches to the second block with its
                // own key and first segment length.
                if (secondBlock) break
                data = ""
                dataLength = data.length
                segmentLength = 16
                offset = -1
                key = 56
                secondBlock = true
            }
            encryptedStrings = strings
            // The decode cache starts empty and is filled lazily by decrypt.
            decryptedStrings = arrayOfNulls(21)
        }

        /**
         * Companion initializers run in textual order, so this line must stay after the init
         * block; decrypt needs the table already built.
         */
        private val LOG = Logger.getInstance(decrypt(601, -22753))

        // decodes an entry of the string table on first use
        private fun decrypt(id: Int, key: Int): String {
            val index = (id xor 0x259) and 0xffff
            // A missing slot yields an empty string, and that result is not cached.
            if (encryptedStrings[index] == null) return ""
            // Each slot is decoded once; later calls return the cached interned string.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The seed is picked from a 256-entry table by the low byte of the entry's first
                // character; values 255 and above use the else branch.
                val seed = when (chars[0].code and 0xff) {
                    0 -> 172
                    1 -> 74
                    2 -> 239
                    3 -> 133
                    4 -> 13
                    5 -> 99
                    6 -> 245
                    7 -> 48
                    8 -> 8
                    9 -> 107
                    10 -> 26
                    11 -> 116
                    12 -> 91
                    13 -> 165
                    14 -> 41
                    15 -> 28
                    16 -> 0
                    17 -> 90
                    18 -> 224
                    19 -> 40
                    20 -> 61
                    21 -> 217
                    22 -> 156
                    23 -> 161
                    24 -> 103
                    25 -> 47
                    26 -> 225
                    27 -> 191
                    28 -> 204
                    29 -> 229
                    30 -> 185
                    31 -> 119
                    32 -> 189
                    33 -> 70
                    34 -> 5
                    35 -> 230
                    36 -> 131
                    37 -> 232
                    38 -> 36
                    39 -> 12
                    40 -> 43
                    41 -> 82
                    42 -> 94
                    43 -> 203
                    44 -> 144
                    45 -> 23
                    46 -> 190
                    47 -> 111
                    48 -> 195
                    49 -> 79
                    50 -> 212
                    51 -> 219
                    52 -> 124
                    53 -> 201
                    54 -> 118
                    55 -> 110
                    56 -> 127
                    57 -> 154
                    58 -> 6
                    59 -> 81
                    60 -> 182
                    61 -> 45
                    62 -> 129
                    63 -> 184
                    64 -> 162
                    65 -> 254
                    66 -> 231
                    67 -> 7
                    68 -> 87
                    69 -> 142
                    70 -> 149
                    71 -> 255
                    72 -> 105
                    73 -> 49
                    74 -> 50
                    75 -> 53
                    76 -> 63
                    77 -> 113
                    78 -> 209
                    79 -> 24
                    80 -> 194
                    81 -> 137
                    82 -> 56
                    83 -> 18
                    84 -> 196
                    85 -> 20
                    86 -> 206
                    87 -> 235
                    88 -> 134
                    89 -> 164
                    90 -> 71
                    91 -> 106
                    92 -> 121
                    93 -> 3
                    94 -> 27
                    95 -> 228
                    96 -> 166
                    97 -> 244
                    98 -> 199
                    99 -> 84
                    100 -> 66
                    101 -> 58
                    102 -> 69
                    103 -> 35
                    104 -> 145
                    105 -> 80
                    106 -> 187
                    107 -> 67
                    108 -> 169
                    109 -> 218
                    110 -> 181
                    111 -> 251
                    112 -> 160
                    113 -> 176
                    114 -> 240
                    115 -> 117
                    116 -> 238
                    117 -> 29
                    118 -> 193
                    119 -> 42
                    120 -> 59
                    121 -> 216
                    122 -> 246
                    123 -> 44
                    124 -> 152
                    125 -> 208
                    126 -> 17
                    127 -> 128
                    128 -> 243
                    129 -> 4
                    130 -> 95
                    131 -> 188
                    132 -> 150
                    133 -> 136
                    134 -> 85
                    135 -> 163
                    136 -> 250
                    137 -> 25
                    138 -> 223
                    139 -> 178
                    140 -> 46
                    141 -> 159
                    142 -> 83
                    143 -> 179
                    144 -> 197
                    145 -> 143
                    146 -> 220
                    147 -> 68
                    148 -> 101
                    149 -> 168
                    150 -> 175
                    151 -> 132
                    152 -> 32
                    153 -> 37
                    154 -> 30
                    155 -> 140
                    156 -> 210
                    157 -> 186
                    158 -> 158
                    159 -> 60
                    160 -> 98
                    161 -> 10
                    162 -> 97
                    163 -> 102
                    164 -> 227
                    165 -> 146
                    166 -> 211
                    167 -> 213
                    168 -> 65
                    169 -> 130
                    170 -> 72
                    171 -> 207
                    172 -> 214
                    173 -> 54
                    174 -> 122
                    175 -> 192
                    176 -> 51
                    177 -> 221
                    178 -> 57
                    179 -> 93
                    180 -> 180
                    181 -> 100
                    182 -> 167
                    183 -> 16
                    184 -> 147
                    185 -> 1
                    186 -> 104
                    187 -> 2
                    188 -> 14
                    189 -> 39
                    190 -> 157
                    191 -> 205
                    192 -> 141
                    193 -> 126
                    194 -> 9
                    195 -> 96
                    196 -> 148
                    197 -> 108
                    198 -> 123
                    199 -> 247
                    200 -> 155
                    201 -> 109
                    202 -> 174
                    203 -> 248
                    204 -> 22
                    205 -> 34
                    206 -> 252
                    207 -> 19
                    208 -> 226
                    209 -> 139
                    210 -> 112
                    211 -> 202
                    212 -> 76
                    213 -> 88
                    214 -> 92
                    215 -> 170
                    216 -> 249
                    217 -> 33
                    218 -> 62
                    219 -> 135
                    220 -> 11
                    221 -> 237
                    222 -> 38
                    223 -> 115
                    224 -> 151
                    225 -> 153
                    226 -> 75
                    227 -> 173
                    228 -> 55
                    229 -> 242
                    230 -> 21
                    231 -> 125
                    232 -> 77
                    233 -> 215
                    234 -> 200
                    235 -> 52
                    236 -> 31
                    237 -> 86
                    238 -> 138
                    239 -> 120
                    240 -> 171
                    241 -> 241
                    242 -> 222
                    243 -> 177
                    244 -> 236
                    245 -> 73
                    246 -> 15
                    247 -> 234
                    248 -> 233
                    249 -> 183
                    250 -> 78
                    251 -> 89
                    252 -> 114
                    253 -> 253
                    254 -> 64
                    else -> 198
                }
                // Two starting values are derived from the key's low and high bytes minus the
                // seed, wrapped into 0..255. For example, key -30904 has bytes 0x48 (72) and 0x87
                // (135); with seed 100 this gives low 228 and high 35.
                var low = (key and 0xff) - seed
                if (low < 0) {
                    low += 256
                }
                var high = ((key and 0xffff) ushr 8) - seed
                if (high < 0) {
                    high += 256
                }
                // Even positions are XORed with low and odd positions with high. After each
                // character, that running value is rotated right by 3 bits within a byte and XORed
                // with the decoded character, so each output depends on all earlier characters of
                // the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor low).toChar()
                        low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor high).toChar()
                        high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded text is interned and cached, so repeated ids share one instance.
                decryptedStrings[index] = String(chars).intern()
            }
            // The slot is non-null here because it was filled above or on an earlier call.
            return decryptedStrings[index]!!
        }
    }
}
