package build.plinto.plugin

import java.nio.file.Path

/** How an IDE shows a project: its source sets, the folders it leaves out, its JDK and compiler settings. */
data class IdeModel(
    val sourceSets: List<SourceSet>,
    val excludedDirs: List<Path> = emptyList(),
    val jdkHome: Path? = null,
    val jdkVersion: String? = null,
    val languageLevel: String? = null,
    val compilerArgs: List<String> = emptyList(),
) {
    /**
     * isTest keeps test sources apart from main ones. outputDir is where compiled classes go, such
     * as build/classes.
     */
    data class SourceSet(val name: String, val isTest: Boolean, val sourceDirs: List<Path>, val resourceDirs: List<Path>, val outputDir: Path)
}
