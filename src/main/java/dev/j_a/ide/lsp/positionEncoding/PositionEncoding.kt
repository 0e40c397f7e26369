package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** The encoding whose code units count the characters of a position in a line, as the server chose it. */
enum class PositionEncoding(val id: String) {
    UTF8("utf-8"),
    UTF16("utf-16"),
    UTF32("utf-32");

    /** The position of [offset] in [document]. */
    fun toPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val chars = document.charsSequence
        var units = 0
        var index = document.getLineStartOffset(line)
        // Walks by code point, so a surrogate pair counts once: 2 units in UTF-16, 1 in UTF-32.
        while (index < offset) {
            val codePoint = Character.codePointAt(chars, index)
            units += unitsOf(codePoint)
            index += Character.charCount(codePoint)
        }
        return Position(line, units)
    }

    /** The offset of [position] in [document]; past the end of its line, the line's end. */
    fun toOffset(document: Document, position: Position): Int {
        // A line past the document's last one answers the document's end.
        if (position.line >= document.lineCount) return document.textLength
        val chars = document.charsSequence
        val end = document.getLineEndOffset(position.line)
        var units = 0
        var offset = document.getLineStartOffset(position.line)
        // The line's end bounds the walk, so a character past the line clamps to it. A code point
        // that straddles the character is passed whole: in UTF-16, "a😀b" at character 2 gives
        // offset 3.
        while (offset < end && units < position.character) {
            val codePoint = Character.codePointAt(chars, offset)
            units += unitsOf(codePoint)
            offset += Character.charCount(codePoint)
        }
        return offset
    }

    private fun unitsOf(codePoint: Int): Int = when (this) {
        // UTF-8 byte counts: for example, é (U+00E9) takes 2, € (U+20AC) takes 3, and a code point
        // above U+FFFF takes 4.
        UTF8 -> if (codePoint < 0x80) 1 else if (codePoint < 0x800) 2 else if (codePoint < 0x10000) 3 else 4
        UTF16 -> Character.charCount(codePoint)
        UTF32 -> 1
    }

    companion object {
        /** The encoding that the server named, utf-16 when it named none. */
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: UTF16
    }
}

/** The text range of [range] in [document], with positions in [encoding]. */
fun rangeToTextRange(encoding: PositionEncoding, document: Document, range: Range) =
    TextRange(encoding.toOffset(document, range.start), encoding.toOffset(document, range.end))
