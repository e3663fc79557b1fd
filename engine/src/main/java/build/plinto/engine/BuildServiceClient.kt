package build.plinto.engine

import build.plinto.plugin.BuildFailure
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.time.Duration

/**
 * The HTTP client of the build service: package sources and its SSH server,
 * built through [configured].
 */
class BuildServiceClient(
    val url: String,
    private val loginProxy: LoginProxy,
    private val organization: String? = null,
) {
    private val http: HttpClient =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    companion object {
        /**
         * The configured build-service URL, or null when none is configured:
         * the environment variable PLINTO_BUILD_SERVICE, else the
         * `buildService` entry of META-INF/plinto/defaults.properties.
         */
        fun url(): String? {
            // A blank environment variable counts as unset and falls through to the bundled
            // defaults.
            System.getenv("PLINTO_BUILD_SERVICE")?.takeIf(String::isNotBlank)?.let { return it }
            // A missing resource leaves the properties empty, so the result is null rather than an
            // error.
            return EngineSettings.defaults().getProperty("buildService")?.trim()?.takeIf(String::isNotEmpty)
        }

        /** A client against the configured service, or null without one. */
        fun configured(
            settings: EngineSettings,
            organization: String? = null,
        ): BuildServiceClient? =
            url()?.let { BuildServiceClient(it, settings.loginProxy, organization) }
    }

    /**
     * Where [name] lives in git on the service - null when the service
     * answers 404. Any other status fails the build.
     */
    fun source(name: String): PackageSource? {
        // The source path goes through the organization URL, unlike the SSH lookup, which always
        // asks the service root.
        val response = get(EngineSettings.organizationUrl("", organization) + "/sources/$name")
        return when (response.statusCode()) {
            200 -> Json.parseToJsonElement(response.body()).jsonObject.let { body ->
                PackageSource(
                    git = body.field("git"),
                    branch = body.field("branch"),
                    path = body.field("path"),
                )
            }
            404 -> null
            else -> throw BuildFailure(
                "build service $url answered HTTP ${response.statusCode()} for the source of $name"
            )
        }
    }

    /** The URL of the service's SSH server, or null when it has none. */
    fun sshUrl(): String? = ssh()?.url

    /**
     * The SSH server and its former URLs - null when the service answers 404.
     */
    fun ssh(): SshServer? {
        val response = get("/ssh")
        return when (response.statusCode()) {
            200 -> Json.parseToJsonElement(response.body()).jsonObject.let { body ->
                val current = body["url"]?.jsonPrimitive?.takeIf(JsonPrimitive::isString)?.content
                    ?: throw BuildFailure("build service $url: an SSH server without url")
                // A missing formerUrls array gives an empty list, and entries that are not strings
                // are dropped silently.
                val former = (body["formerUrls"] as? JsonArray)?.mapNotNull { element ->
                    (element as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                } ?: emptyList()
                SshServer(current, former)
            }
            404 -> null
            else -> throw BuildFailure(
                "build service $url answered HTTP ${response.statusCode()} for its SSH server"
            )
        }
    }

    /**
     * A GET against the service through the login proxy. An unreachable
     * service, or an answer the proxy has a login hint for, fails the build.
     */
    private fun get(path: String): HttpResponse<String> {
        val response = try {
            loginProxy.send(
                http,
                URI(url.trimEnd('/') + path),
                HttpResponse.BodyHandlers.ofString(),
            ) { it.timeout(Duration.ofSeconds(30)).GET().build() }
        } catch (e: IOException) {
            throw BuildFailure("build service $url unreachable ($e)")
        }
        // The login hint is checked before the status, so an answer the proxy recognises fails
        // with its hint instead of the HTTP status message.
        loginProxy.loginHint(url, response)?.let { throw BuildFailure(it) }
        return response
    }

    /**
     * Only absence fails here; a JSON null or a number is taken as its text content.
     */
    private fun JsonObject.field(key: String): String =
        get(key)?.jsonPrimitive?.content
            ?: throw BuildFailure("build service $url: a source without $key")
}
