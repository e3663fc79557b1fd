/*
 * Pairs a project name string with the scope of that dependency.
 */
package build.plinto.engine.model

data class ModuleDependency(val project: String, val scope: DependencyScope)
