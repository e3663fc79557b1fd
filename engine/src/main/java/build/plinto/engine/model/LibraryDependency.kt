/*
 * Pairs a library string with the scope under which it applies.
 */
package build.plinto.engine.model

data class LibraryDependency(val library: String, val scope: DependencyScope)
