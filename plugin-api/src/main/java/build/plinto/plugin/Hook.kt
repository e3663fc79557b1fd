package build.plinto.plugin

/** Where a build extension hooks in: [before or after][timing] a [phase]. */
data class Hook(val phase: Phase, val timing: Timing)
