/*
 * Describes one source set: its name, whether it is a test set, its input directories and its
 * output directory.
 */
package build.plinto.engine.model

import java.nio.file.Path

/**
 * As a data class, equality compares all five fields, including list order.
 */
data class SourceSetModel(
    val name: String,
    val isTest: Boolean,
    val sourceDirs: List<Path>,
    val resourceDirs: List<Path>,
    val outputDir: Path)
