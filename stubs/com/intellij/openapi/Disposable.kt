// Stands in for the IntelliJ Platform's Disposable: what releases its resources when its owner closes.
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
