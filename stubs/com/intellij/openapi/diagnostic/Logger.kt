// Stands in for the IntelliJ Platform's logger: warnings and errors go to standard error, and so does
// debug output when the system property idea.log.debug is true.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
    val isDebugEnabled: Boolean get() = java.lang.Boolean.getBoolean("idea.log.debug")

    fun debug(message: String) {
        if (isDebugEnabled) log("DEBUG", message, null)
    }

    fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

    fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

    private fun log(level: String, message: String, t: Throwable?) {
        System.err.println("$level [$category] $message")
        t?.printStackTrace()
    }

    companion object {
        @JvmStatic
        fun getInstance(category: String) = Logger(category)

        @JvmStatic
        fun getInstance(cl: Class<*>) = Logger("#" + cl.name)
    }
}
