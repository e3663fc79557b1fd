package build.plinto.engine.imports

/**
 * Orders Go module versions by semantic-version precedence: the numeric core first, then
 * the prerelease, with build metadata ignored. A release outranks its prereleases
 * (`v1.2.3` is newer than `v1.2.3-rc.1`).
 */
object GoVersion {

    /** Ensures the leading `v` every Go module version carries. */
    fun normalize(version: String): String = if (version.startsWith("v")) version else "v$version"

    /**
     * Returns negative, zero or positive like a Comparator; "v1.2" equals "1.2.0" since missing
     * core fields count as 0.
     */
    fun compare(a: String, b: String): Int {
        val (coreA, preA) = split(a)
        val (coreB, preB) = split(b)
        for (i in 0 until 3) {
            val c = coreA.getOrElse(i) { 0L }.compareTo(coreB.getOrElse(i) { 0L })
            if (c != 0) return c
        }
        // The core is equal here, so only the prerelease decides; two releases differing only in
        // build metadata compare equal.
        return when {
            preA == null && preB == null -> 0
            preA == null -> 1            // the release beats its prereleases
            preB == null -> -1
            else -> comparePreRelease(preA.split('.'), preB.split('.'))
        }
    }

    /**
     * The prerelease is whatever follows the first dash, so "1.0.0-rc-1" yields core [1,0,0] and
     * prerelease "rc-1".
     */
    private fun split(version: String): Pair<List<Long>, String?> {
        val plain = normalize(version).removePrefix("v").substringBefore('+') // build metadata ignored
        val beforeDash = plain.substringBefore('-')
        val core = beforeDash.split('.').map { it.toLongOrNull() ?: 0L }
        // A trailing dash gives an empty prerelease, not null, so "1.0.0-" still ranks below
        // "1.0.0".
        val prerelease = if (plain.contains('-')) plain.substringAfter('-') else null
        return core to prerelease
    }

    // SemVer: numeric identifiers compare as numbers and rank below alphanumeric
    // ones; a longer identifier list wins when the shorter is its prefix.
    private fun comparePreRelease(a: List<String>, b: List<String>): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val (x, y) = a[i] to b[i]
            val nx = x.toLongOrNull()
            val ny = y.toLongOrNull()
            val c = when {
                nx != null && ny != null -> nx.compareTo(ny)
                // A numeric identifier ranks below any alphanumeric one, so "1" < "alpha".
                nx != null -> -1
                ny != null -> 1
                else -> x.compareTo(y)
            }
            if (c != 0) return c
        }
        // Equal up to the shorter list: the longer wins, so "alpha" < "alpha.1".
        return a.size.compareTo(b.size)
    }
}
