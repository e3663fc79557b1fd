package build.plinto.engine

/** The packager used when none is named. */
internal const val DEFAULT_PACKAGER = "archive"
