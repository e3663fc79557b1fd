package build.plinto.engine

import build.plinto.plugin.BuildFailure
import build.plinto.plugin.BuildLogger
import build.plinto.repository.api.ErrorResponse
import build.plinto.repository.api.OriginPackage
import build.plinto.repository.api.PackageFile
import build.plinto.repository.api.PackageMetadata
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.PackageVersions
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.Revision
import build.plinto.repository.api.VersionGroup
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.SerializationException

/**
 * Fetches package metadata, version groups, revisions and files from a repository
 * through its HTTP API, keeping them in the shared package cache.
 *
 * Downloaded files are content-addressed by their SHA-256 and verified against
 * it before they are accepted.
 *
 * @param baseUrl the repository base URL; trailing slashes are dropped
 * @param packagesDir the root of the shared package cache
 * @param groupsDir cache for version groups and revisions; null writes nothing,
 *   which also turns the cache fallback off
 * @param storeDir shared store whose copies are used in place of downloads;
 *   null disables it
 */
class RepositoryClient(
    baseUrl: String,
    private val packagesDir: Path,
    private val logger: BuildLogger,
    private val loginProxy: LoginProxy = LoginProxy(),
    private val groupsDir: Path? = null,
    private val storeDir: Path? = null,
) {
    /**
     * Trailing slashes are removed so that appending a path starting with "/" never yields a
     * double slash.
     */
    private val baseUrl = baseUrl.trimEnd('/')

    /** Per-repository key for metadata files in the shared cache. */
    private val key = RepositoryAccess.cacheKey(baseUrl)

    private val json = RepositoryApi.json
    private val http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /** The current revision of a version group, or null when it cannot be fetched. */
    fun latestRevision(name: String): Long? = runCatching {
        val response = get(groupPath(name), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() == 200) json.decodeFromString<VersionGroup>(response.body()).revision else null
    }.getOrNull()

    /**
     * One published revision by id, with where its body came from. A cached copy
     * is used when the repository cannot answer, but ids that do not exist stay
     * an error.
     */
    fun revision(id: Long): Fetched<Revision> {
        val cached = groupsDir?.resolve("revisions/$id.json")
        val response = try {
            get("/revisions/$id", HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            return cachedRevision(cached, id, "unreachable")
                ?: throw BuildFailure("repository $baseUrl unreachable and revision $id is not cached: $e")
        }
        // Only server errors fall back to the cache; a 404 below stays fatal, so a deleted or
        // mistyped id is never answered from a stale copy.
        if (response.statusCode() >= 500)
            // When no usable cached copy exists, the 5xx response goes on to checkOk and fails
            // there.
            cachedRevision(cached, id, "failing (HTTP ${response.statusCode()})")?.let { return it }
        if (response.statusCode() == 404)
            throw BuildFailure("the repository $baseUrl has no revision $id")
        val body = checkOk(response, "revision $id")
        val fetched = decode<Revision>(body, "revision $id")
        // The cache is written only after the body decoded, so a malformed answer never replaces a
        // good cached copy.
        if (cached != null) writeAtomically(cached, body)
        return Fetched(fetched, cached = false)
    }

    private fun cachedRevision(cached: Path?, id: Long, why: String): Fetched<Revision>? {
        if (cached == null || !Files.exists(cached)) return null
        // An unreadable or corrupt cache file counts as not cached rather than failing the build.
        val revision = runCatching { json.decodeFromString<Revision>(cached.readText()) }.getOrNull() ?: return null
        logger.warn("repository $baseUrl $why, using the cached revision $id")
        return Fetched(revision, cached = true)
    }

    /** Revisions of a version group. */
    fun history(name: String, limit: Int = 500): List<Revision> {
        checkSegment("version group", name)
        val response = try {
            get("${groupPath(name)}/revisions?limit=$limit", HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw BuildFailure("repository $baseUrl unreachable: $e")
        }
        return decode(checkOk(response, "history of version group $name"), "history of version group $name")
    }

    /** Whether [revision] belongs to [group] or appears in its history. */
    fun inHistory(group: String, revision: Revision): Boolean =
        revision.versionGroup == group || history(group).any { it.id == revision.id }

    /** A cached revision by id, without the repository. */
    fun localRevision(id: Long): Revision? =
        groupsDir?.let { local<Revision?>(it.resolve("revisions/$id.json")) }

    /** The cached version group listing for [name], without the repository. */
    fun localVersionGroup(name: String): VersionGroup? {
        if (!RepositoryApi.isValidGroupName(name)) return null
        return groupsDir?.let { local<VersionGroup?>(it.resolve(groupFile(name))) }
    }

    /** Downloaded metadata of one release, without contacting the repository. */
    fun localMetadata(name: String, version: String): PackageMetadata? {
        if (!RepositoryApi.isValidSegment(name) || !RepositoryApi.isValidVersion(version)) return null
        return local<PackageMetadata?>(metadataFile(name, version))
    }

    private inline fun <reified T> local(file: Path): T? =
        if (!Files.exists(file)) null
        else runCatching { json.decodeFromString<T>(file.readText()) }.getOrNull()

    private fun cachedVersionGroup(cached: Path?, name: String, why: String): VersionGroup? {
        if (cached == null || !Files.exists(cached)) return null
        val group = runCatching { json.decodeFromString<VersionGroup>(cached.readText()) }
            .getOrNull() ?: return null
        logger.warn("repository $baseUrl $why, using the cached version group $name")
        return group
    }

    /** A version group, falling back to the cached copy when the repository cannot answer. */
    fun versionGroup(name: String): VersionGroup {
        checkSegment("version group", name)
        val cached = groupsDir?.resolve(groupFile(name))
        val response = try {
            get(groupPath(name), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            return cachedVersionGroup(cached, name, "unreachable")
                ?: throw BuildFailure("repository $baseUrl unreachable and version group $name is not cached: $e")
        }
        // Same fallback rule as revision(): only 5xx uses the cache, 4xx errors are reported.
        if (response.statusCode() >= 500) {
            cachedVersionGroup(cached, name, "failing (HTTP ${response.statusCode()})")?.let { return it }
        }
        val body = checkOk(response, "version group $name")
        val group = decode<VersionGroup>(body, "version group $name")
        // Reject invalid names up front: they become cache paths, and a traversal
        // name must not build a path outside the cache.
        group.packages.forEach { (pkg, versions) ->
            checkSegment("package", pkg)
            versions.forEach { checkSegment("version", it) }
        }
        // Written only after every package and version name passed checkSegment, so a cached
        // listing holds only names safe to use as paths.
        if (cached != null) writeAtomically(cached, body)
        return group
    }

    /** A version group straight from the repository, without the cache; failures are fatal. */
    fun latestVersionGroup(name: String): VersionGroup {
        checkSegment("version group", name)
        val response = try {
            get(groupPath(name), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw BuildFailure("repository $baseUrl unreachable: $e")
        }
        return decode(checkOk(response, "version group $name"), "version group $name")
    }

    /** All published versions of one package. */
    fun versions(name: String): List<String> {
        checkSegment("package", name)
        val response = try {
            get("/packages/$name", HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw BuildFailure("repository $baseUrl unreachable: $e")
        }
        // An unknown package yields an empty list instead of an error, unlike the other lookups.
        if (response.statusCode() == 404) return emptyList()
        val body = checkOk(response, "package $name")
        return decode<PackageVersions>(body, "package $name").versions
    }

    /** All package names the repository knows. */
    fun packages(): List<String> {
        val response = try {
            get("/packages", HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw BuildFailure("repository $baseUrl unreachable: $e")
        }
        return decode(checkOk(response, "packages"), "packages")
    }

    /** Names of the version groups the repository has published. */
    fun versionGroups(): List<String> {
        val response = try {
            get("/version-groups", HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw BuildFailure("repository $baseUrl unreachable: $e")
        }
        return decode(checkOk(response, "version groups"), "version groups")
    }

    /**
     * The package created from an external origin, or `null` when the repository
     * has none for it.
     */
    fun origin(origin: PackageOrigin): OriginPackage? {
        val response = try {
            get(
                "/origins/${origin.kind}?id=${URLEncoder.encode(origin.id, Charsets.UTF_8)}",
                HttpResponse.BodyHandlers.ofString(),
            )
        } catch (e: IOException) {
            throw BuildFailure("repository $baseUrl unreachable: $e")
        }
        // 404 means no package for this origin; other failures still go through checkOk.
        if (response.statusCode() == 404) return null
        return decode(checkOk(response, "origin ${origin.kind} ${origin.id}"), "origin ${origin.kind} ${origin.id}")
    }

    /** Metadata of [version], following a release marker to its target. */
    fun released(name: String, version: String): PackageMetadata {
        val release = metadata(name, version)
        // Only one marker is followed; the target's own target field is not.
        release.target?.let { return metadata(name, it) }
        return release
    }

    /** Metadata of one package version. */
    fun metadata(name: String, version: String): PackageMetadata {
        checkSegment("package", name)
        checkSegment("version", version)
        // A cached copy is used before contacting the repository.
        val cached = metadataFile(name, version)
        // The cached metadata is used without contacting the repository; a corrupt file falls
        // through to a fresh download, which then overwrites it.
        if (Files.exists(cached)) {
            runCatching { json.decodeFromString<PackageMetadata>(cached.readText()) }.getOrNull()
                ?.let { return checked(it) }
        }
        val response = try {
            get("/packages/$name/$version", HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw BuildFailure("repository $baseUrl unreachable and $name $version is not cached: $e")
        }
        val body = checkOk(response, "package $name $version")
        val metadata = checked(decode<PackageMetadata>(body, "package $name $version"))
        // The answer must describe the release asked for; otherwise another release's metadata
        // would be cached under this name and version.
        if (metadata.name != name || metadata.version != version)
            throw BuildFailure("repository $baseUrl answered $name $version with ${metadata.name} ${metadata.version}")
        writeAtomically(cached, body)
        return metadata
    }

    /**
     * Names in package metadata become filesystem paths in the shared cache, so
     * they are checked before any of them is turned into one.
     */
    private fun checked(metadata: PackageMetadata): PackageMetadata {
        checkSegment("package", metadata.name)
        checkSegment("version", metadata.version)
        metadata.files.forEach { file ->
            checkSegment("file", file.name)
            file.platform?.let { checkSegment("platform", it) }
        }
        return metadata
    }

    private fun checkSegment(what: String, value: String) {
        // Each kind of name has its own validity rule; package names, platforms and anything else
        // use the plain segment rule.
        val ok = when (what) {
            "version group" -> RepositoryApi.isValidGroupName(value)
            "version" -> RepositoryApi.isValidVersion(value)
            "file" -> RepositoryApi.isValidFileName(value)
            else -> RepositoryApi.isValidSegment(value)
        }
        if (!ok) throw BuildFailure("invalid $what name '$value' from $baseUrl")
    }

    /**
     * Group names are URL-encoded for the request path and for the cache file name in groupFile().
     */
    private fun groupPath(name: String) =
        "/version-groups/${URLEncoder.encode(name, Charsets.UTF_8)}"

    private fun groupFile(name: String) =
        "${URLEncoder.encode(name, Charsets.UTF_8)}.json"

    private fun writeAtomically(target: Path, text: String) {
        Files.createDirectories(target.parent)
        // The temporary file is created in the target's own directory so the atomic move stays on
        // one filesystem; a temp file elsewhere could make ATOMIC_MOVE fail.
        val temporary = Files.createTempFile(target.parent, ".write-", ".part")
        try {
            temporary.writeText(text)
            Files.move(
                temporary, target,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move the temporary no longer exists, so this only removes
            // leftovers from a failed write or move.
            Files.deleteIfExists(temporary)
        }
    }

    /** Downloads [file] into the cache (verifying its checksum) and returns the local path. */
    fun file(pkg: PackageMetadata, file: PackageFile): Path {
        val target = packageDir(pkg.name, pkg.version)
            .resolve("files/${sha256(pkg, file)}/${file.name}")
        // A copy in the shared store is only used when it is a regular file.
        stored(target)?.takeIf { Files.isRegularFile(it) }?.let { return it }
        // An existing target was only ever moved in after its checksum matched, so it is returned
        // without checking again.
        if (Files.exists(target)) return target
        Files.createDirectories(target.parent)
        logger.info("downloading ${pkg.name} ${pkg.version}: ${file.name}")
        val temporary = Files.createTempFile(target.parent, ".download-", ".part")
        try {
            val response = try {
                get("/packages/${pkg.name}/${pkg.version}/files/${file.name}",
                    HttpResponse.BodyHandlers.ofInputStream())
            } catch (e: IOException) {
                throw BuildFailure("could not download ${pkg.name} ${pkg.version} ${file.name}: $e")
            }
            if (response.statusCode() != 200) {
                response.body().close()
                throw BuildFailure("could not download ${pkg.name} ${pkg.version} ${file.name}: HTTP ${response.statusCode()}")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            DigestInputStream(response.body(), digest).use { input ->
                Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING)
            }
            // The digest covers exactly the bytes copied to the temporary file, so the check
            // applies to what is moved into place.
            val actual = HexFormat.of().formatHex(digest.digest())
            // Compared case-insensitively because the repository may send upper-case hex; the path
            // itself uses the lower-cased form from sha256().
            if (!actual.equals(file.sha256, ignoreCase = true))
                throw BuildFailure("checksum mismatch for ${pkg.name} ${pkg.version} ${file.name}: expected ${file.sha256}, got $actual")
            try {
                // No REPLACE_EXISTING here: a file already at the target has the same checksum, so
                // a racing download that finished first is kept as it is.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: FileAlreadyExistsException) {
                // Another download of the same file finished first; its content has the same checksum.
            }
            return target
        } finally {
            // Removes the partial download on any failure, including a checksum mismatch, so a bad
            // body never stays under the target's directory.
            Files.deleteIfExists(temporary)
        }
    }

    /** Extracts [file] into the cache and returns the extraction root. */
    fun unpacked(pkg: PackageMetadata, file: PackageFile): Path {
        val target = packageDir(pkg.name, pkg.version).resolve("unpacked/${sha256(pkg, file)}")
        // Like [file]: a copy in the shared store is only used when it is a directory.
        stored(target)?.let { stored ->
            if (Files.isDirectory(stored)) return Archives.contents(stored)
        }
        // An existing target is taken as a finished extraction; the unpack is not repeated.
        if (!Files.exists(target)) {
            Archives.unpack(file(pkg, file), target)
        }
        return Archives.contents(target)
    }

    /** Where [cached] lives in the shared store, or null when there is no store. */
    private fun stored(cached: Path): Path? =
        storeDir?.resolve(packagesDir.relativize(cached).toString())

    private fun <T : Any> get(path: String, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
        // Each request may take up to ten minutes, on top of the ten-second connect timeout set on
        // the client.
        val response = loginProxy.send(http, URI("$baseUrl$path"), handler) {
            it.timeout(Duration.ofMinutes(10)).GET().build()
        }
        loginProxy.loginHint(baseUrl, response)?.let {
            (response.body() as? AutoCloseable)?.close()
            throw BuildFailure(it)
        }
        return response
    }

    private fun checkOk(response: HttpResponse<String>, what: String): String {
        if (response.statusCode() == 200) return response.body()
        // Uses the error field of a JSON error body when present, else the raw body text.
        val message = runCatching { json.decodeFromString<ErrorResponse>(response.body()).error }
            .getOrDefault(response.body())
        val status = if (response.statusCode() == 404) "not found in $baseUrl" else "HTTP ${response.statusCode()}"
        throw BuildFailure("$what: $status ($message)")
    }

    private inline fun <reified T> decode(body: String, what: String): T =
        try {
            json.decodeFromString<T>(body)
        } catch (e: SerializationException) {
            throw BuildFailure("$what: invalid response from $baseUrl: ${e.message}")
        }

    private fun packageDir(name: String, version: String) =
        packagesDir.resolve("$name/$version")

    private fun metadataFile(name: String, version: String) =
        packageDir(name, version).resolve("metadata/$key.json")

    private fun sha256(pkg: PackageMetadata, file: PackageFile): String =
        file.sha256.lowercase().takeIf { it.matches(SHA256) }
            ?: throw BuildFailure(
                "${pkg.name} ${pkg.version} ${file.name} from $baseUrl has no valid SHA-256 ('${file.sha256}')"
            )

    private companion object {
        // The checksum becomes part of cache paths, so hold it to its shape here.
        val SHA256 = Regex("[0-9a-f]{64}")
    }
}
