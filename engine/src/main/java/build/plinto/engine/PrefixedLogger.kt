/*
 * Wraps a SessionLogger so that every line it writes, multi-line messages included, starts with
 * the prefix; steps and info both go out as lifecycle lines, marked by "> " or a two-space indent.
 */
package build.plinto.engine

/**
 * Forwards to another [SessionLogger] with [prefix] on every line.
 */
public class PrefixedLogger(
    private val delegate: SessionLogger,
    private val prefix: String,
) : SessionLogger {
    override fun lifecycle(message: String) = delegate.lifecycle(prefixed(message))
    override fun step(name: String) = delegate.lifecycle(prefixed("> $name"))
    override fun info(message: String) = delegate.lifecycle(prefixed("  $message"))
    override fun warn(message: String) = delegate.warn(prefixed(message))
    override fun error(message: String) = delegate.error(prefixed(message))

    /**
     * Splits on line breaks and prefixes each piece, so with prefix "[a] " the message "x\ny"
     * becomes "[a] x\n[a] y".
     */
    private fun prefixed(message: String): String =
        message.lines().joinToString("\n") { "$prefix$it" }
}
