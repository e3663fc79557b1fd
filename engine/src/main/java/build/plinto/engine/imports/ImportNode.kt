package build.plinto.engine.imports

/** One node of an imported tree: its identifier, version, and the ids it depends on. */
data class ImportNode(
    val id: String,
    val version: String,
    val dependencies: List<Pair<String, String>>,
    /** Dependencies given as a version range instead of an exact version. */
    val ranges: Map<String, String> = emptyMap(),
    /** Warnings collected for this node. */
    val warnings: List<String> = emptyList(),
)
