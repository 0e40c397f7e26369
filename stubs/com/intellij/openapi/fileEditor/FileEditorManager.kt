// Stands in for the IntelliJ Platform's file documents and editors: a file's document is read once
// and kept in memory until it is saved; opening a file gives an editor on its document, and tells the
// project's listeners.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile): Document? =
        documents.computeIfAbsent(file) { Document(Files.readString(it.toNioPath())) }

    /** Writes each document to its file, unless the file is gone. */
    fun saveAllDocuments() = documents.forEach { (file, document) ->
        if (Files.exists(file.toNioPath())) Files.writeString(file.toNioPath(), document.text)
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int)

class FileEditorManager(private val project: Project) {
    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val document = FileDocumentManager.getInstance().getDocument(descriptor.file) ?: return null
        println("[editor] ${descriptor.file.path} at ${descriptor.offset}")
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, descriptor.file)
        return Editor(document, project).apply { caretModel.offset = descriptor.offset }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile)

    companion object {
        val FILE_EDITOR_MANAGER = Topic.create("file editor", FileEditorManagerListener::class.java)
    }
}
