/*
 * Names the three outcomes a project build can end with.
 */
package build.plinto.engine

enum class ProjectStatus {
    SUCCEEDED,
    FAILED,
    SKIPPED,
}
