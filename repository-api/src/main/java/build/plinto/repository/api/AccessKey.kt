package build.plinto.repository.api

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * A signed credential with an expiry.
 *
 * Wire form: `plinto1.{user}.{expires}.{sshKey}.{signature}`,
 * carried in [HEADER].
 *
 * @property user the credential's user
 * @property expires when the credential stops being valid (UTC instant)
 * @property sshKey the `SHA256:…` key fingerprint
 * @property signature the URL-safe signature over [payload]
 */
data class AccessKey(
    val user: String,
    val expires: Instant,
    val sshKey: String,
    val signature: String,
) {
    /** "plinto1.{user}.{expires}.{sshKey}" — the signed part. */
    val payload: String get() = payload(user, expires, sshKey)

    /** The full wire credential carried in [HEADER]. */
    val text: String get() = "$payload.$signature"

    override fun toString(): String = text

    companion object {
        /** The header carrying the credential. */
        const val HEADER = "X-Plinto-Key"

        /** The header giving the reason a credential was refused. */
        const val REFUSED_HEADER = "X-Plinto-Key-Refused"

        /** The header carrying the verified credential's user. */
        const val USER_HEADER = "X-Plinto-Key-User"

        private const val VERSION = "plinto1"
        /**
         * Second precision only, so any sub-second part of an expiry is dropped from the payload
         * and lost on parse.
         */
        private val EXPIRES = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        private val sshKeyRe = Regex("SHA256:[A-Za-z0-9+/]+")
        private val signatureRe = Regex("[A-Za-z0-9_-]+")

        /** The signing payload over which the signature sits. */
        fun payload(user: String, expires: Instant, sshKey: String): String =
            "$VERSION.$user.${EXPIRES.format(expires)}.$sshKey"

        /**
         * Parses the wire form. Returns `null` when it isn't a credential or
         * is malformed.
         *
         * The body is split off the **trailing three fields** (`expires`,
         * `sshKey`, `signature` — none of which contains `.`), so a user id
         * that itself contains a `.` round-trips.
         */
        fun parse(text: String): AccessKey? {
            val parts = text.trim().split(".")
            // Five fields is the minimum: version, at least one user segment, expires, sshKey and
            // signature. Fewer means the text is not a credential.
            if (parts.size < 5 || parts.first() != VERSION) return null
            val (expires, sshKey, signature) = parts.takeLast(3)
            // Everything between the version and the trailing three fields is the user, rejoined
            // with ".", so "a.b" survives the split above.
            val user = parts.subList(1, parts.size - 3).joinToString(".")
            // An empty user, or one holding whitespace or control characters, is refused outright.
            if (user.isEmpty() || user.any { it.isWhitespace() || it.isISOControl() }) return null
            // Both patterns exclude ".", which is what lets the last three split fields be taken
            // as whole fields.
            if (!sshKeyRe.matches(sshKey) || !signatureRe.matches(signature)) return null
            val at = try {
                // The pattern has no zone of its own; the formatter's UTC zone is what lets this
                // resolve to an Instant.
                Instant.from(EXPIRES.parse(expires))
            } catch (_: DateTimeParseException) {
                return null
            }
            return AccessKey(user, at, sshKey, signature)
        }
    }
}
