package build.plinto.plugin

/** The phases of a build in the order they run; plinto runs [RELEASE] itself, last. */
enum class Phase { COMPILE, PACKAGE, RELEASE }
