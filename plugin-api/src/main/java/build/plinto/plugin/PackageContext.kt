package build.plinto.plugin

import java.nio.file.Path

/** A finished build as its packager sees it: how the program starts, the platform it packs for, and where deployables go. */
interface PackageContext : BuildContext {
    /**
     * The files the program runs from and the command that starts it from a folder holding them.
     */
    val launch: Launch
    /**
     * The platform being packed for; deployables added with null apply to every platform.
     */
    val platform: String

    /** Hands [file] back as a deployable of [format] for [platform]; null is every platform. */
    fun addDeployable(file: Path, format: String, platform: String?)

    /** The build-dependency package [name] as released for [platform]. */
    fun buildPackage(name: String, platform: String): ResolvedPackage?
}
