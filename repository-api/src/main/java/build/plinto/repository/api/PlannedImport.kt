package build.plinto.repository.api

import kotlinx.serialization.Serializable

/**
 * One package of an [ImportPlan]: the name it is imported as, where it comes from, the version, its dependencies by
 * package name, and whether it is new.
 */
@Serializable
data class PlannedImport(
    val name: String,
    val origin: PackageOrigin,
    val version: String,
    val dependencies: Map<String, String> = emptyMap(),
    val status: ImportStatus,
    /** Why the package can't be imported under [name]; null when it can. */
    val clash: String? = null,
    /** What the import warns of for this package. */
    val skipped: List<String> = emptyList(),
)
