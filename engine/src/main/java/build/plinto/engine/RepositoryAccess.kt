package build.plinto.engine

import build.plinto.config.WorkspaceConfig
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.VersionGroup
import java.io.IOException
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/**
 * Connecting to the repository a workspace draws its packages from, through the
 * workspace's version group.
 */
class RepositoryAccess(
    private val workspace: WorkspaceConfig?,
    private val settings: EngineSettings,
    private val logger: SessionLogger,
    /** Versions pinned over the group's (`--pin`), by name. */
    private val pins: Map<String, String> = emptyMap(),
    /** A saved group standing in for the repository's. */
    private val groupFile: Path? = null,
    /** Use only the pinned versions, as the release was built with. */
    private val exactPins: Boolean = false,
) {
    /** The repository's packages, resolved against the workspace's version group. */
    val packages: PackageResolver by lazy {
        // The resolver is built on first use, so a workspace with no version group fails only when
        // repository packages are actually needed.
        val ws = workspace ?: throw BuildFailure(
            "repository packages need a version group: put the project in a directory tree " +
                "with a plinto-workspace.conf that sets version-group and repository",
        )
        val group = ws.versionGroup
            ?: throw BuildFailure("${ws.file}: set version-group to use repository packages")
        val url = settings.requireRepository(ws.organization)
        val client = client(url, settings, logger, ws)
        val wsRevision = ws.revision

        // A saved group file takes precedence even over a pinned workspace revision, which is then
        // not consulted.
        val versionGroup = when {
            // A saved group, read from disk.
            groupFile != null -> readGroup(groupFile, byName = group)
            // The workspace's revision is the truth -- every session reads the same group.
            wsRevision != null -> pinned(client, ws, group, wsRevision)
            // Unpinned: the repository's current revision, with a warning.
            else -> {
                val latest = client.versionGroup(group)
                logger.warn(
                    "${ws.file}: version group $group is not pinned to a revision, so builds " +
                        "take its latest one${latest.revision?.let { " ($it)" } ?: ""}; `plinto update` pins it",
                )
                latest
            }
        }

        val resolver = PackageResolver(
            client,
            versionGroup,
            pins = pins,
            mavenRedirect = settings.mavenRedirect,
            exact = exactPins,
        )

        val revision = versionGroup.revision?.let { " at revision $it" } ?: ""
        val source = if (groupFile != null) " as in $groupFile" else " from $url"
        // With exact pins only the count is logged, since the list is the release's full set
        // rather than a few overrides.
        val overrides = when {
            exactPins ->
                ", with only the ${pins.size} versions the release was built with"

            pins.isEmpty() -> ""

            else ->
                ", with ${pins.entries.joinToString { "${it.key} ${it.value}" }} (--pin)"
        }
        logger.lifecycle("Version group $group$revision$source$overrides")

        resolver
    }

    /**
     * The group at the workspace's pinned revision. Fails when the revision is not the
     * group's; says so when the group has moved on from it.
     */
    private fun pinned(
        client: RepositoryClient,
        ws: WorkspaceConfig,
        group: String,
        id: Long,
    ): VersionGroup {
        // A revision already in the local cache was checked when it was stored, so the history
        // check and the latest-revision lookup run only on a fresh fetch.
        val (record, cached) = client.revision(id)
        if (!cached) {
            // A revision made in another group would silently swap in that group's versions, so
            // this fails before any package is resolved.
            if (!client.inHistory(group, record)) {
                throw BuildFailure(
                    "${ws.file}: revision $id is not one of version group $group's " +
                        "(it was made in ${record.versionGroup}); `plinto update` pins the " +
                        "workspace to $group's latest revision",
                )
            }
            val latest = client.latestRevision(group)
            // A null latest revision gives no notice; being behind is reported, not an error.
            if (latest != null && latest != id) {
                logger.lifecycle(
                    "Version group $group has moved on to revision $latest: " +
                        "`plinto update` moves the workspace to it",
                )
            }
        }
        // The record carries its group's name as it was when made; the workspace's name is set so
        // later comparisons see the group it asked for.
        return record.group().copy(name = group)
    }

    /** A saved group, read from [file]; it must be the group named [byName]. */
    private fun readGroup(file: Path, byName: String): VersionGroup {
        val versionGroup = try {
            RepositoryApi.json.decodeFromString<VersionGroup>(file.readText())
        } catch (e: IOException) {
            throw BuildFailure("cannot read the version group file $file: $e")
        } catch (e: SerializationException) {
            throw BuildFailure("$file is not a version group: ${e.message}")
        }
        // Using a file saved from another group would build against the wrong versions, so a name
        // mismatch fails rather than passing.
        if (versionGroup.name != byName) {
            throw BuildFailure("$file holds version group ${versionGroup.name}, but the workspace uses $byName")
        }
        return versionGroup
    }

    companion object {
        /**
         * A repository client over the session's login. With a [workspace], version-group
         * records are cached under its dependencies directory.
         */
        fun client(
            url: String,
            settings: EngineSettings,
            logger: BuildLogger,
            workspace: WorkspaceConfig?,
        ) = RepositoryClient(
            baseUrl = url,
            packagesDir = settings.packagesCache,
            logger = logger,
            loginProxy = settings.loginProxy,
            groupsDir = workspace?.let { versionGroupCache(it, url) },
            storeDir = settings.packagesStore,
        )

        /**
         * Where version-group records are cached, under the workspace's dependencies
         * directory, keyed per repository.
         */
        fun versionGroupCache(workspace: WorkspaceConfig, url: String): Path =
            workspace.dependencies.resolve(VERSION_GROUPS).resolve(cacheKey(url))

        /**
         * A repository URL as a directory name: the host, the port (or the scheme when
         * there is none), and the path.
         */
        fun cacheKey(url: String): String {
            // Two repositories on the same host differ by port or path, so all three go into the
            // key; the scheme stands in only when no port is given.
            val parsed = URI(url)
            val port = if (parsed.port != -1) parsed.port.toString() else parsed.scheme
            val realm = parsed.path.orEmpty().trim('/')
            return listOf(parsed.host, port, realm)
                .filter { !it.isNullOrEmpty() }
                .joinToString("_")
                .replace(Regex("[^A-Za-z0-9.-]"), "_")
        }

        /**
         * The leading dot keeps the cache directory apart from package directories under
         * dependencies.
         */
        const val VERSION_GROUPS = ".version-groups"
    }
}
