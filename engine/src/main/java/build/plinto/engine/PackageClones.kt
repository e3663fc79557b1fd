@file:JvmName("PackageClonesKt")

package build.plinto.engine

import build.plinto.config.ConfException
import build.plinto.config.ProjectConfig
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.VersionGroup
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/**
 * Clones the sources of packages, taking each from the build service's registered source or,
 * failing that, from the release its version group pins.
 */
class PackageClones(
    /** The source the build service has registered for a package name. */
    private val registeredSource: (String) -> PackageSource?,
    /** The source a package was released with at a version. */
    private val releasedSource: (String, String) -> PackageSource?,
    private val git: SourceControl,
    private val remote: (String) -> String = { it },
    private val out: (String) -> Unit = {},
    private val show: (Path) -> String = Path::toString,
) {
    /** Clones [name] into [sources], returning its project directory. */
    fun clone(sources: Path, name: String, pinned: () -> VersionGroup): Path {
        // The clone goes into a directory named after the package, while the project may sit in a
        // subdirectory given by the source's path.
        val target = sources.resolve(name)
        val source = source(name, pinned)
        // Normalising keeps a path of "." or "" from leaving a trailing segment, so the result
        // compares and prints as a plain directory.
        val project = target.resolve(source.path).normalize()
        // Cloning happens before the config is read, so a failed check leaves the clone on disk.
        cloneInto(target, source)
        val config =
            try {
                ProjectConfig.load(project)
            } catch (e: ConfException) {
                val file = project.resolve("plinto.conf")
                throw BuildFailure("${
                    show(file)}:${e.position}: ${e.reason}; not added to the workspace")
            } catch (e: NoSuchFileException) {
                throw BuildFailure(
                    "${source.git} has no plinto.conf in ${source.path}; not added to the workspace"
                )
            }
        // A repository holding a differently named project is rejected, since the workspace would
        // otherwise register it under the wrong name.
        if (config.name != name) {
            throw BuildFailure(
                "the project in ${
                    show(project)} is named ${config.name}, not $name; not added to the workspace"
            )
        }
        return project
    }

    /** Where to clone [name] from: its registered source, else the source of its newest pinned release. */
    fun source(name: String, pinned: () -> VersionGroup): PackageSource {
        val registered =
            try {
                // A failing lookup is downgraded to a warning so the pinned release can still
                // supply the source.
                registeredSource(name)
            } catch (e: BuildFailure) {
                out("warning: ${e.message}; looking for the source of $name in its release")
                null
            }
        if (registered != null) return registered
        // The version group is only produced when no registered source exists, so it is never
        // computed needlessly.
        val group = pinned()
        val version =
            group.newest(name)
                ?: throw BuildFailure(
                    "no package $name to add: the build service has no source for it and " +
                        "version group ${group.name} pins no release of it"
                )
        return releasedSource(name, version)
            ?: throw BuildFailure(
                "$name $version has no source to clone: it was released without one " +
                    "(like Maven proxies and packages of uploaded files), so it is " +
                    "used as released"
            )
    }

    private fun cloneInto(target: Path, source: PackageSource) {
        val localRemote = remote(source.git)
        if (target.exists()) {
            // An existing target is reused only if its origin matches; this makes repeated adds
            // idempotent.
            val origin = git.origin(target)
            // The origin may be recorded as the remote URL or as the source's own address.
            if (origin == localRemote || origin == source.git) {
                out("${show(target)} is already a clone of $origin")
                return
            }
            // An empty existing directory is cloned into; a file or non-empty directory is refused
            // rather than overwritten.
            if (!target.isDirectory() || target.listDirectoryEntries().isNotEmpty()) {
                throw BuildFailure(
                    "${show(target)} already exists and is not a clone of $localRemote; " +
                        "move it out of the way first"
                )
            }
        }
        // Parent directories are created because git clone creates only the final directory.
        Files.createDirectories(target.parent)
        out("Cloning ${localRemote} (${source.branch}) into ${show(target)}")
        git.clone(localRemote, source.branch, target)
    }
}

/**
 * Where [git] is reached over SSH: when it names a package under the build service's or one
 * of the SSH server's former URLs, the package on the server's URL; otherwise [git] itself.
 */
fun sshRemote(buildService: String, ssh: () -> SshServer?, git: String): String {
    // Without a "/git/" segment, or with nothing after it, the address is returned unchanged.
    val name = git.substringAfterLast("/git/", "").ifEmpty { return git }
    val server = ssh() ?: return git
    val ours = (listOf(buildService) + server.formerUrls)
        .any { git == "${it.trimEnd('/')}/git/$name" }
    return if (ours) "${server.url.trimEnd('/')}/$name" else git
}

/**
 * The extra git options for reaching [git]: when it lies on [buildService] and an
 * [accessKey] is held, any configured extra header is cleared and one carrying the key is
 * set; otherwise none.
 */
fun accessKeyOptions(
    buildService: String?,
    git: String,
    accessKey: () -> String?,
): List<String> {
    if (buildService == null) return emptyList()
    val service = buildService.trimEnd('/')
    if (git != service && !git.startsWith("$service/")) return emptyList()
    // The key is fetched only for addresses on the build service, so no key is requested
    // otherwise.
    val key = accessKey() ?: return emptyList()
    val name = "http.$service/.extraHeader"
    // The empty value first resets any extra headers configured for that URL, so the key header is
    // the only one sent.
    return listOf("-c", "$name=", "-c", "$name=${LoginProxy.HEADER}: $key")
}
