// Stands in for the IntelliJ Platform's virtual files: a virtual file is a path on disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

data class VirtualFile(private val file: Path) {
    val path: String get() = file.toString()
    val name: String get() = file.fileName.toString()
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }

    fun toNioPath(): Path = file
}

class LocalFileSystem {
    fun findFileByNioFile(file: Path): VirtualFile? =
        if (Files.exists(file)) VirtualFile(file.toAbsolutePath().normalize()) else null

    companion object {
        @JvmStatic
        fun getInstance() = LocalFileSystem()
    }
}
