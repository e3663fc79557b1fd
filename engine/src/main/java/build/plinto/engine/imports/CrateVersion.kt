package build.plinto.engine.imports

/**
 * Rounds a crate version down to its semver-compatible bucket, the way Cargo's `^x` ranges
 * group versions, so every version one range selects collapses onto one node.
 */
object CrateVersion {

    /** The bucket a crate `version` rounds down to; the missing fields come in as 0. */
    fun compatibility(version: String): String {
        // Only the numeric core matters: build metadata and prerelease are dropped.
        val core = version.substringBefore('+').substringBefore('-').split('.')
            .map { it.toLongOrNull() ?: 0L }
        // Padding to three fields means "1" and "1.2" destructure safely; "1.2" gives major 1,
        // minor 2, patch 0, so it buckets to "1".
        val (major, minor, patch) = core + List(maxOf(0, 3 - core.size)) { 0L }
        // Non-numeric fields count as 0, so "x.3.1" buckets to "0.3" and an empty string to
        // "0.0.0".
        return when {
            // `^1.x` covers every minor, so the major is all that matters.
            major > 0 -> "$major"
            // `^0.1` covers 0.1.x, but 0.2 is a breaking change, so go finer.
            minor > 0 -> "0.$minor"
            // `^0.0.x` covers one patch and nothing else.
            else -> "0.0.$patch"
        }
    }

    /** Version precedence as [GoVersion.compare] orders it; build metadata is ignored. */
    fun compare(a: String, b: String): Int = GoVersion.compare(a, b)
}
