/*
 * Parses configuration text in one pass, descending through sections, lists and values, with line
 * and column kept for errors. file picks between a whole-file section and bare entries, and
 * entries reads a key, a separator and a value until a brace or the end. value passes control to
 * section, list, quoted string or plain text. All methods share the cursor at, which moves only
 * through next, so line and column stay in step; any fault ends parsing with a ConfException at
 * the place it concerns.
 */
package build.plinto.config

import java.nio.file.Path
import kotlin.io.path.readText

/**
 * Reads plinto's configuration files: `key = value` lines, where a value is plain text to the end of the line, a
 * quoted string, a list `[a, "b c"]` or a section `key: { … }`; `#` starts a comment. A whole file may also be
 * written as one section, such as `{}`.
 */
object Conf {
    /**
     * Each call makes a new Parser, so parses share no state.
     */
    fun parse(text: String): ConfObject = Parser(text).file()

    /** The file at [path]; a missing file is a [java.nio.file.NoSuchFileException]. */
    fun parse(path: Path): ConfObject = parse(path.readText())

    private class Parser(private val text: String) {
        private var at = 0
        private var line = 1
        private var column = 1

        fun file(): ConfObject {
            blanks()
            // A leading { makes the whole file one section, and anything else is read as bare
            // entries, so empty text gives an empty ConfObject.
            val file = if (peek() == '{') section() else entries(inSection = false)
            blanks()
            // After a whole-file section only blanks and comments may follow, so "{}\na = 1" fails
            // here.
            if (peek() != null) fail("nothing may follow the file's section")
            return file
        }

        private fun peek(): Char? = text.getOrNull(at)

        private fun position() = Position(line, column)

        // Lines and columns start at 1, and each character, a tab too, moves the column by one.
        private fun next(): Char {
            val c = text[at++]
            if (c == '\n') {
                line++
                column = 1
            } else column++
            return c
        }

        private fun fail(reason: String, position: Position = position()): Nothing = throw ConfException(reason, position)

        /** Skips spaces and comments, and line ends too when [lines]. */
        private fun blanks(lines: Boolean = true) {
            // \r counts as a space, so CRLF line ends read like LF; a comment stops before its \n
            // and leaves it for the caller.
            while (true) when (peek()) {
                ' ', '\t', '\r' -> next()
                '\n' -> if (lines) next() else return
                '#' -> while (peek() != null && peek() != '\n') next()
                else -> return
            }
        }

        private fun section(): ConfObject {
            val start = position()
            next()
            val section = entries(inSection = true)
            if (peek() != '}') fail("this section is not closed with }", start)
            next()
            return section
        }

        private fun entries(inSection: Boolean): ConfObject {
            val entries = mutableListOf<ConfObject.Entry>()
            while (true) {
                blanks()
                val c = peek()
                // The end of text also ends a section's entries; section then fails on the missing
                // } and reports it at the opening brace.
                if (c == null || c == '}') {
                    if (c == '}' && !inSection) fail("} closes no section")
                    return ConfObject(entries)
                }
                val keyPosition = position()
                val key = key()
                blanks(lines = false)
                // Both = and : separate a key from its value, so b: { x = 1 } and b = { x = 1 }
                // read the same.
                if (peek() != '=' && peek() != ':') fail("$key needs a value: $key = value", keyPosition)
                next()
                blanks(lines = false)
                // Inside a section a plain value also stops at }, so { a = 1 } gives a = "1"; at
                // top level a = x} keeps x}.
                entries += ConfObject.Entry(key, keyPosition, value(key, if (inSection) "\n}" else "\n"))
                blanks(lines = false)
                // Only blanks or a comment may follow a value on its line: a = [x] b fails here,
                // naming b.
                if (peek() != null && peek() != '\n' && !(inSection && peek() == '}')) fail("one entry a line: ${peek()} follows $key's value")
            }
        }

        /** A key ends at a blank, at `=`, or at a `:` that a blank or `{` follows; `Maven-g:a` is one key. */
        private fun key(): String {
            val start = at
            while (true) {
                val c = peek() ?: break
                if (c.isWhitespace() || c == '=' || c == '#' || c == '{' || c == '}' || c == '[' || c == '"') break
                // A colon ends the key only when a blank, { or the end of text follows, the !=
                // false covering the end; in Maven-g:a = 1 the colon is followed by a and stays in
                // the key.
                if (c == ':' && (text.getOrNull(at + 1)?.let { it.isWhitespace() || it == '{' } != false)) break
                next()
            }
            // Reached on a character that cannot start a key, such as = or [ at the start of an
            // entry.
            if (at == start) fail("a key is missing here")
            return text.substring(start, at)
        }

        /** A value, plain ones ending at one of [ends] or at a comment. */
        private fun value(key: String, ends: String): ConfValue = when (peek()) {
            '{' -> section()
            '[' -> list(key)
            '"' -> ConfString(quoted())
            else -> {
                val start = position()
                val plain = StringBuilder()
                while (true) {
                    val c = peek() ?: break
                    // A # ends a plain value only at its start or after a blank, so a = x#y keeps
                    // x#y while a = 1 # note gives 1.
                    if (c in ends || c == '#' && (plain.isEmpty() || plain.last().isWhitespace())) break
                    plain.append(next())
                }
                // Whitespace before the line end was already skipped, so a = followed by a line
                // end fails here at that line end.
                if (plain.isBlank()) fail("$key has no value", start)
                ConfString(plain.toString().trim())
            }
        }

        private fun list(key: String): ConfList {
            val start = position()
            next()
            val items = mutableListOf<ConfValue>()
            while (true) {
                // A list may span lines and hold comments, since these blanks also skip line ends.
                blanks()
                when (peek()) {
                    null -> fail("this list is not closed with ]", start)
                    ']' -> {
                        next()
                        return ConfList(items)
                    }
                }
                // Items end at a comma, ] or line end and plain ones are trimmed, so [a, "b c"]
                // holds a and b c.
                items += value(key, ",]\n")
                blanks()
                // After a comma the loop checks for ] again, so a trailing comma is allowed and
                // [a, b,] holds two items.
                when (peek()) {
                    ',' -> next()
                    ']' -> Unit
                    else -> fail("list items are separated by commas", position())
                }
            }
        }

        private fun quoted(): String {
            val start = position()
            next()
            val value = StringBuilder()
            while (true) {
                when (val c = peek()) {
                    // A quoted string must close on its own line, so a line break inside it has to
                    // be written as \n.
                    null, '\n' -> fail("this string is not closed with \"", start)
                    '"' -> {
                        next()
                        return value.toString()
                    }
                    '\\' -> {
                        next()
                        // Only \", \\, \n and \t are escapes; any other letter after a backslash
                        // fails, naming it.
                        value.append(
                            when (val escaped = peek()) {
                                '"', '\\' -> escaped
                                'n' -> '\n'
                                't' -> '\t'
                                else -> fail("\\$escaped is no escape: \\\", \\\\, \\n and \\t are")
                            },
                        )
                        next()
                    }
                    else -> value.append(next())
                }
            }
        }
    }
}
