// Stands in for the IntelliJ Platform's PSI: a file is its virtual file in a project, and as nothing
// is parsed, committing the documents has nothing to do.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiFile(val project: Project, val virtualFile: VirtualFile)

class PsiDocumentManager {
    fun commitAllDocuments() {}

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = PsiDocumentManager()
    }
}
