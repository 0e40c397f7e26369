// Stands in for the IntelliJ Platform's browser launcher: it prints the address it would open.
package com.intellij.ide

object BrowserUtil {
    @JvmStatic
    fun browse(url: String) = println("[browser] $url")
}
