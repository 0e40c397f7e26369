package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonObject
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Path

/**
 * Describes a language server to the library: the files it supports, how it starts, and how the
 * client serves it. The plug-in hands it in; what it customizes has defaults that work.
 *
 * @param serverInterface The interface of the server's requests, [LanguageServer] or one that adds to it.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(val id: String, val serverInterface: Class<T>) {
    abstract fun isSupported(file: VirtualFile): Boolean

    /** The command line that starts the server, in the project's base folder. */
    abstract fun createCommandLine(project: Project): List<String>

    /** The language id that the server is told of when [file] opens: its extension by default. */
    open fun getLanguageId(file: VirtualFile): String = file.extension.orEmpty()

    /**
     * Named after [id], so each server logs under its own category.
     */
    open val serverSupport = LanguageServerSupport(Logger.getInstance("#LanguageServer.$id"))

    /**
     * These open members let a descriptor replace one part of the client's behaviour while the
     * others keep their defaults.
     */
    open val clientCustomization = ClientCustomization()

    open val workspaceFolders = WorkspaceFolderSupport()

    open val clientConfiguration = ClientConfigurationSupport()
}

/** What serves the server itself: the logger of what it says. */
class LanguageServerSupport(val logger: Logger)

/** The folders of a project that the server is told of as its workspace. */
open class WorkspaceFolderSupport {
    /** The project's base folder by default. */
    open fun findWorkspaceFolders(project: Project): List<VirtualFile> =
        listOfNotNull(LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.basePath)))
}

/** The settings that the server asks the client for. */
open class ClientConfigurationSupport {
    /** The value of the setting that [item] asks for: by default, a section that sets nothing. */
    open fun getConfigurationValue(item: ConfigurationItem): Any = JsonObject()
}
