package build.plinto.engine.model

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.EngineSettings
import build.plinto.engine.RepositoryAccess
import build.plinto.engine.RepositoryClient
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import build.plinto.repository.api.PackageMetadata
import build.plinto.repository.api.ReleaseVersions
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.VersionGroup
import build.plinto.repository.api.mergeLine
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.SerializationException

/** Resolves a workspace's version-group against its organization repository. */
object VersionGroups {
    /**
     * Redirects are never followed, so a redirect arrives as a non-200 status and is reported as a
     * failure.
     */
    private val http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /** name -> versions of the workspace's version group at the repository. */
    fun currentPins(config: WorkspaceConfig, settings: EngineSettings): Map<String, List<String>> =
        latest(config, settings).packages

    /** The authoritative group definition at the repository. */
    fun latest(config: WorkspaceConfig, settings: EngineSettings): VersionGroup {
        val name = config.versionGroup ?: throw BuildFailure("${config.file}: no version-group")
        val repo = settings.requireRepository(config.organization).trimEnd('/')
        // The name is validated before any request is built, so an invalid name fails locally
        // without reaching the network.
        if (!RepositoryApi.isValidGroupName(name)) throw BuildFailure("invalid version group name '$name'")

        val loginProxy = settings.loginProxy
        val request = loginProxy.request(URI("$repo/version-groups/${URLEncoder.encode(name, Charsets.UTF_8)}"))
            .timeout(Duration.ofSeconds(30)).GET().build()

        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw BuildFailure("repository $repo unreachable: $e")
        }
        // The login hint is checked before the status code, so an authentication response surfaces
        // as a login instruction and not as a bare HTTP error.
        loginProxy.loginHint(repo, response)?.let { throw BuildFailure(it) }
        if (response.statusCode() != 200) {
            throw BuildFailure("version group $name: HTTP ${response.statusCode()} from $repo")
        }

        return try {
            RepositoryApi.json.decodeFromString<VersionGroup>(response.body())
        } catch (e: SerializationException) {
            throw BuildFailure("version group $name: invalid response from $repo: ${e.message}")
        }
    }

    /** Group state from the local repository cache. */
    fun local(config: WorkspaceConfig, settings: EngineSettings): VersionGroup? {
        val name = config.versionGroup ?: return null
        val client = client(settings, config) ?: return null
        val revision = config.revision
            ?: return client.localVersionGroup(name)
        // With a pinned revision, the group comes from that cached revision instead of the group's
        // latest state, and it is relabelled with the workspace's group name. An uncached revision
        // yields null.
        return client.localRevision(revision)?.group()?.copy(name)
    }

    /** Downloads the selected group, or the group of the workspace's pinned revision. */
    fun fetch(config: WorkspaceConfig, settings: EngineSettings): VersionGroup {
        val name = config.versionGroup ?: throw BuildFailure("${config.file}: no version-group")
        val client = RepositoryAccess.client(settings.requireRepository(config.organization), settings, SILENT, config)
        val revision = config.revision
        if (revision != null) {
            // The pinned revision takes priority over the group's head, matching local(), so a
            // pinned workspace keeps reporting the group it was built against.
            return client.revision(revision).value.group().copy(name)
        }
        return client.versionGroup(name)
    }

    /** package -> version -> the configured version line. Null when the organization
     * repository or cached metadata is unavailable. */
    fun configured(
        group: VersionGroup,
        settings: EngineSettings,
        /** The organization whose repository is consulted. */
        organization: String? = null,
    ): Map<String, Map<String, String?>> {
        // The client may be null, and every version then maps to null while still appearing under
        // its package.
        val client = client(settings, null, organization)
        return group.packages.mapValues { (name, versions) ->
            versions.associateWith { version -> client?.localMetadata(name, version)?.let(::configured) }
        }
    }

    /** package -> version -> target, for versions whose cached metadata names a target. */
    fun targets(
        group: VersionGroup,
        settings: EngineSettings,
        organization: String? = null,
    ): Map<String, Map<String, String>> {
        // Without a repository there are no known targets, so the result is empty instead of null.
        val client = client(settings, null, organization) ?: return emptyMap()
        return group.packages.mapValues { (name, versions) ->
            versions.mapNotNull { version -> client.localMetadata(name, version)?.target?.let { version to it } }.toMap()
        }.filterValues { it.isNotEmpty() }
    }

    /** Downloads metadata missing from the local cache for a selected group's packages. */
    fun fetchMetadata(
        group: VersionGroup,
        settings: EngineSettings,
        organization: String? = null,
    ) {
        // Unlike the lookups above, a missing repository here throws instead of being ignored.
        // Only versions absent from the local cache are downloaded.
        val client = RepositoryAccess.client(settings.requireRepository(organization), settings, SILENT, null)
        group.packages.forEach { (name, versions) ->
            versions.forEach { version -> if (client.localMetadata(name, version) == null) client.metadata(name, version) }
        }
    }

    /** The release's own version when it has an origin, else its version line. */
    fun configured(release: PackageMetadata): String =
        (if (release.origin != null) release.version else null) ?: ReleaseVersions.line(release.version) ?: release.version

    /**
     * A missing or failing repository lookup becomes null here, so callers degrade to empty or
     * null results rather than failing the build.
     */
    private fun client(
        settings: EngineSettings,
        workspace: WorkspaceConfig?,
        organization: String? = workspace?.organization,
    ): RepositoryClient? =
        runCatching { settings.requireRepository(organization) }.getOrNull()
            ?.let { RepositoryAccess.client(it, settings, SILENT, workspace) }

    /**
     * Repository clients built here log nothing, keeping lookups quiet during model resolution.
     */
    private val SILENT = object : BuildLogger {
        override fun step(name: String) = Unit
        override fun info(message: String) = Unit
        override fun warn(message: String) = Unit
        override fun error(message: String) = Unit
    }

    /**
     * How each used dependency differs from the group. A package following a line is compared with that
     * line's target. Any other package must use one of the group's versions; otherwise the group's versions
     * on the same merge line, or all of its versions when none match, are suggested.
     */
    fun changes(
        used: Map<String, String>,
        current: Map<String, List<String>>,
        pointersUsed: Map<String, String> = emptyMap(),
        pointers: Map<String, Map<String, String>> = emptyMap(),
    ): List<PinChange> = used.mapNotNull { (name, usedVersion) ->
        val line = pointersUsed[name]
        // A package following a line is judged only against that line's target, never against the
        // group's version list. A line with no recorded target gives an expected value of null, so
        // the package is reported unless the used version is also null.
        if (line != null) {
            val expected = pointers[name]?.get(line)
            return@mapNotNull if (expected == usedVersion) null else PinChange(name, usedVersion, expected)
        }
        val published = current[name] ?: emptyList()
        if (usedVersion in published) return@mapNotNull null
        // Narrow the suggestions to the group's versions on the same merge line as the used one,
        // and fall back to every published version when none share it. A package absent from the
        // group gets an empty list, so the suggestion becomes null.
        val sameFamily = published.filter { mergeLine(it) == mergeLine(usedVersion) }.ifEmpty { published }
        PinChange(name, usedVersion, sameFamily.joinToString(" / ").ifEmpty { null })
    }
}
