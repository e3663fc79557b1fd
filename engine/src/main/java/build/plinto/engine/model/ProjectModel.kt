/*
 * Gathers one project's build settings: source sets, excluded paths, an optional JDK and language
 * level, compiler arguments, and its module and library dependencies.
 */
package build.plinto.engine.model

import java.nio.file.Path

data class ProjectModel(
    val name: String, val version: String, val build: String, val dir: Path,
    val sourceSets: List<SourceSetModel>, val excludedDirs: List<Path>, val jdk: JdkModel?,
    val languageLevel: String?, val compilerArgs: List<String>,
    val modules: List<ModuleDependency>, val libraries: List<LibraryDependency>,
)
