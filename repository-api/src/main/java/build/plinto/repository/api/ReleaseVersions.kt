package build.plinto.repository.api

/**
 * The release-version convention `<line>-<release-number>`: each line counts its releases
 * independently from 1. `-N` is the release number *within* that line.
 */
object ReleaseVersions {

    /**
     * The greedy first group splits at the last hyphen, so "1.0-beta-3" parses as line "1.0-beta"
     * with number 3.
     */
    private val FORM = Regex("(.+)-([0-9]+)")

    /** The line and `-N` a version names, or null when it is not in release-version form. */
    fun parse(version: String): Pair<String, Long>? {
        val match = FORM.matchEntire(version) ?: return null
        // Digits too long for a Long give null here, so such versions count as not in release
        // form.
        val number = match.groupValues[2].toLongOrNull() ?: return null
        return match.groupValues[1] to number
    }

    /** The line a version names, or null. */
    fun line(version: String): String? = parse(version)?.first

    /** The `-N` release number a version argument names, or null. */
    fun number(version: String): Long? = parse(version)?.second

    /** Whether a version argument belongs to [line]. */
    fun inLine(line: String, version: String): Boolean = line(version) == line

    /** The next version in [line] given the line's [released] versions. */
    fun next(line: String, released: Collection<String>): String {
        // Versions not in release form are skipped; with none left the next number is 1.
        val highest = released.mapNotNull(::number).maxOrNull() ?: 0L
        return "$line-${highest + 1}"
    }
}
