package build.plinto.engine

import java.nio.file.Path

/** Brings a repository over from source control, and tells where a checkout came from. */
interface SourceControl {
    /** Brings [git]'s [branch] into [dir]. */
    fun clone(git: String, branch: String, dir: Path)

    /** The origin of the checkout in [dir], or null if there is none. */
    fun origin(dir: Path): String?
}
