package build.plinto.engine.imports

/**
 * The outcome for one migrated dependency: a package by name and version, or the [command] that
 * was not imported.
 */
sealed interface Migrated {
    data class Package(val name: String, val version: String) : Migrated

    /**
     * The command is kept so the dependency that was not imported can still be reported.
     */
    data class NotImported(val command: String) : Migrated
}
