package build.plinto.engine.imports

/**
 * Expands external coordinates into a complete dependency tree: every transitive
 * dependency, de-duplicated to one version each.
 */
interface ImportTree {
    /** A short name for the kind of tree. */
    val kind: String

    /** The whole tree under [coordinates], each node once. */
    fun collect(coordinates: String): List<ImportNode>

    /**
     * The project-level name [id] is filed under. This is where an ecosystem's naming
     * convention lives, so each tree owns its own.
     */
    fun naturalName(id: String): String
}
