/*
 * Enumerates the four scopes that module and library dependencies carry.
 */
package build.plinto.engine.model

enum class DependencyScope { COMPILE, PROVIDED, RUNTIME, TEST }
