package build.plinto.plugin

/** Which classpath or libraries a build asks for. */
enum class Scope { COMPILE, RUNTIME, TEST_COMPILE, TEST_RUNTIME }
