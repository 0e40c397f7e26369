// Stands in for the IntelliJ Platform's write commands: the action runs on the EDT, where write
// actions just run.
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    withContext(Dispatchers.EDT) { action() }
