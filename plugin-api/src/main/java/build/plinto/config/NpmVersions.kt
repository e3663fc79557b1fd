package build.plinto.config

import org.semver4j.RangesListFactory
import org.semver4j.Semver

/** npm's versions and ranges, as npm's semver reads them. */
object NpmVersions {
    /** A version in npm's order, with the [line] that `^` keeps it on: its major, else `0.minor`, else `0.0.patch`. */
    data class NpmVersion(private val semver: Semver) : Comparable<NpmVersion> {
        /**
         * For example, 2.3.4 gives "2", 0.3.4 gives "0.3", and 0.0.4 gives "0.0.4".
         */
        val line: String
            get() = when {
                semver.major > 0 -> "${semver.major}"
                semver.minor > 0 -> "0.${semver.minor}"
                else -> "0.0.${semver.patch}"
            }

        /**
         * This follows semver precedence, where 1.0.0-alpha sorts before 1.0.0.
         */
        override fun compareTo(other: NpmVersion): Int = semver.compareTo(other.semver)

        override fun toString(): String = semver.toString()
    }

    /** [version] as npm reads it, or null when it is no version. */
    fun parse(version: String): NpmVersion? = Semver.parse(version)?.let(::NpmVersion)

    /** Whether [version] is in [range]; a version or range npm can't read never is. */
    fun satisfies(version: String, range: String): Boolean =
        runCatching { Semver.parse(version)?.satisfies(range) == true }.getOrDefault(false)

    /** Whether [text] is a range npm can read. */
    fun isRange(text: String): Boolean = runCatching { RangesListFactory.create(text).get().isNotEmpty() }.getOrDefault(false)
}
