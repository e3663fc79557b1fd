package build.plinto.plugin

/** Packs a built program into deployables. */
interface Packager {
    /**
     * Other code can tell packagers apart only by this value, so two packagers with the same id
     * cannot both be chosen by it.
     */
    val id: String

    /**
     * Returns nothing, so a failure can only surface as an exception or through [context].
     */
    fun pack(context: PackageContext)
}
