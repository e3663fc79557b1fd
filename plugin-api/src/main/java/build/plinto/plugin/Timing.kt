package build.plinto.plugin

/** Whether a hook runs before or after its phase. */
enum class Timing { BEFORE, AFTER }
