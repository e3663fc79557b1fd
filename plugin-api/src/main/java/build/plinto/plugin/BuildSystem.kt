package build.plinto.plugin

import build.plinto.config.ProjectConfig

/** Builds the projects whose `build` is its [id]; found through [java.util.ServiceLoader] in build-dependencies. */
interface BuildSystem {
    /**
     * This is matched against a project's `build` value, such as `build = java-lib`.
     */
    val id: String

    /** The phases it enters, in build order. */
    fun phases(): List<Phase>

    /** Maven coordinates every project it builds depends on. */
    fun implicitDependencies(project: ProjectConfig): List<String> = emptyList()

    /** Packages every project it builds depends on. */
    fun implicitPackages(project: ProjectConfig): List<ImplicitPackage> = emptyList()

    /**
     * The project is built through [context], which brings in dependencies and announces phases.
     */
    fun build(context: BuildContext)

    /** How the built project runs with [args]; null when it doesn't run, as a library. */
    fun run(context: BuildContext, args: List<String>): RunCommand? = null

    /** What a packager needs to start the built project; null when it doesn't run. */
    fun launch(context: BuildContext): Launch? = null

    /** How an IDE shows the project; null when it can't tell. */
    fun ideModel(context: ProjectContext): IdeModel? = null
}
