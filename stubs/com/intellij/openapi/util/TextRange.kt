// Stands in for the IntelliJ Platform's text range: the offsets from its start to its end.
package com.intellij.openapi.util

/**
 * No check here that the start is not after the end, unlike the platform's constructor.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
    fun subSequence(sequence: CharSequence): CharSequence = sequence.subSequence(startOffset, endOffset)
}
