package build.plinto.engine

/**
 * Where a packaged provider's source comes from: a git repository, a branch and a path within it.
 */
data class PackageSource(val git: String, val branch: String, val path: String)
