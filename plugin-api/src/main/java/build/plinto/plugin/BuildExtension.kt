package build.plinto.plugin

/** Work that runs within other build systems' builds, at the [hooks] it names. */
interface BuildExtension {
    val id: String

    /**
     * Hooks are chosen per project, so they may differ between projects.
     */
    fun hooks(project: ProjectContext): List<Hook>

    fun run(hook: Hook, context: ExtensionContext)
}
