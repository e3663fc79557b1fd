// Stand-in for the package repository and the build service: serves a data folder over HTTP on loopback.
package build.plinto.stubs.repository

import build.plinto.repository.api.ErrorResponse
import build.plinto.repository.api.FileType
import build.plinto.repository.api.OriginPackage
import build.plinto.repository.api.PackageFile
import build.plinto.repository.api.PackageMetadata
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.PackageVersions
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.Revision
import build.plinto.repository.api.VersionGroup
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject

/**
 * Stand-in for the package repository and the build service: answers the routes the engine's
 * `RepositoryClient`, `VersionGroups` and `BuildServiceClient` ask, over HTTP on loopback, from a data folder:
 *
 *     packages/<name>/<version>/package.json   the release's PackageMetadata; its files' sha256 and size are computed
 *     packages/<name>/<version>/files/<file>   the release's files (listed from here when package.json names none)
 *     version-groups/<name>.json               a VersionGroup
 *     revisions/<id>.json                      a Revision
 *     sources/<name>.json, ssh.json            the build service's answers
 */
class RepositoryServer(private val data: Path) {
    private val json = RepositoryApi.json

    fun start(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val body: Any? = when {
            exchange.requestMethod != "GET" -> null
            path == listOf("packages") -> json.encodeToString(names(data.resolve("packages")))
            path.size == 2 && path[0] == "packages" ->
                versions(path[1]).takeIf { it.isNotEmpty() }?.let { json.encodeToString(PackageVersions(path[1], it)) }
            path.size == 3 && path[0] == "packages" -> metadata(path[1], path[2])?.let { json.encodeToString(it) }
            path.size == 5 && path[0] == "packages" && path[3] == "files" ->
                data.resolve("packages/${path[1]}/${path[2]}/files/${path[4]}").takeIf { it.isRegularFile() }?.readBytes()
            path == listOf("version-groups") -> json.encodeToString(names(data.resolve("version-groups")).map { it.removeSuffix(".json") })
            path.size == 2 && path[0] == "version-groups" -> serve<VersionGroup>(data.resolve("version-groups/${path[1]}.json"))
            path.size == 3 && path[0] == "version-groups" && path[2] == "revisions" -> json.encodeToString(
                revisions().filter { it.versionGroup == path[1] }.sortedByDescending { it.id }.take(query["limit"]?.toIntOrNull() ?: 500),
            )
            path.size == 2 && path[0] == "revisions" -> serve<Revision>(data.resolve("revisions/${path[1]}.json"))
            path.size == 2 && path[0] == "origins" -> origin(path[1], query["id"].orEmpty())?.let { json.encodeToString(it) }
            path.size == 2 && path[0] == "sources" -> serve<JsonObject>(data.resolve("sources/${path[1]}.json"))
            path == listOf("ssh") -> serve<JsonObject>(data.resolve("ssh.json"))
            else -> null
        }
        when (body) {
            is ByteArray -> send(exchange, 200, "application/octet-stream", body)
            is String -> send(exchange, 200, "application/json", body.toByteArray())
            else -> send(exchange, 404, "application/json", json.encodeToString(ErrorResponse("no ${exchange.requestURI.path} here")).toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The JSON of the [T] in [file], read and written through the API's types; null when there is no such file. */
    private inline fun <reified T> serve(file: Path): String? = read<T>(file)?.let { json.encodeToString(it) }

    private inline fun <reified T> read(file: Path): T? = if (file.isRegularFile()) json.decodeFromString<T>(file.readText()) else null

    private fun names(dir: Path): List<String> = if (dir.isDirectory()) dir.listDirectoryEntries().map { it.name }.sorted() else emptyList()

    private fun versions(name: String): List<String> =
        names(data.resolve("packages/$name")).sortedWith(RepositoryApi.VERSION_ORDER)

    private fun revisions(): List<Revision> =
        names(data.resolve("revisions")).mapNotNull { read<Revision>(data.resolve("revisions/$it")) }

    /** A release's metadata, with each file's checksum and size taken from the file itself. */
    private fun metadata(name: String, version: String): PackageMetadata? {
        val release = data.resolve("packages/$name/$version")
        val metadata = read<PackageMetadata>(release.resolve("package.json")) ?: return null
        val listed = metadata.files.ifEmpty {
            names(release.resolve("files")).mapNotNull { file -> FileType.of(file)?.let { PackageFile(file, it) } }
        }
        return metadata.copy(name = name, version = version, files = listed.map { file ->
            val bytes = release.resolve("files/${file.name}").readBytes()
            file.copy(sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)), size = bytes.size.toLong())
        })
    }

    /** The package imported from [kind] [id], with the versions imported from it; read from package.json alone. */
    private fun origin(kind: String, id: String): OriginPackage? {
        val origin = PackageOrigin(kind, id)
        return names(data.resolve("packages")).firstNotNullOfOrNull { name ->
            versions(name).filter { read<PackageMetadata>(data.resolve("packages/$name/$it/package.json"))?.origin == origin }
                .takeIf { it.isNotEmpty() }?.let { OriginPackage(name, origin, it) }
        }
    }
}

/** `RepositoryServer <port> <data folder>`: serves the folder on loopback until stopped. */
fun main(args: Array<String>) {
    val server = RepositoryServer(Path.of(args[1])).start(args[0].toInt())
    println("serving ${args[1]} on http://127.0.0.1:${server.address.port}")
}
