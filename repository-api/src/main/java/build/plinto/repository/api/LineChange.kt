package build.plinto.repository.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One release line of a package whose versions moved differently here and on the other side.
 *
 * @property line the release line, or [UNRELEASED].
 * @property base the versions this line named before.
 * @property ours the versions this side names now.
 * @property theirs the versions the other side names now.
 */
@Serializable
public data class LineChange(
    @SerialName("package") val name: String,
    val line: String,
    val base: List<String>?,
    val ours: List<String>?,
    val theirs: List<String>?,
) {
    /**
     * Single-line summary: `<package> <line>.x: <ours> here, <theirs> there (<base> before)`.
     */
    public fun describe(): String =
        "$name ${if (line == UNRELEASED) "(no release)" else "$line.x"}: " +
            "${describeVersions(ours)} here, ${describeVersions(theirs)} there " +
            "(${describeVersions(base)} before)"

    public companion object {
        /**
         * describe() compares line against this value and prints "(no release)" in place of
         * "<line>.x", so a release line equal to it never appears with the ".x" suffix. Since it
         * is const, callers compile its value into their own code.
         */
        public const val UNRELEASED: String = ""
    }
}
