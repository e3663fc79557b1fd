package build.plinto.engine

import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.Organizations
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

/**
 * How the engine reaches a plinto repository and where it keeps its cache, usually built by [fromEnvironment].
 */
data class EngineSettings(
    val plintoHome: Path,
    /** From `-Pplinto.repository` or `PLINTO_REPOSITORY`; wins over [defaultRepository]. */
    val repositoryOverride: String? = null,
    /** The repository named in the bundled defaults resource, used when there is no override. */
    val defaultRepository: String? = null,
    /** The access key, from `PLINTO_ACCESS_KEY` or the stored access-key file. */
    val accessKey: String? = null,
    val accessKeyRenewal: AccessKeyRenewal? = null,
    /** Set by `PLINTO_MAVEN_REDIRECT=true`. */
    val mavenRedirect: Boolean = false,
    /**
     * A shared store of dependency artifacts, from `PLINTO_DEPENDENCIES_STORE`. `plinto/` holds the plinto artifacts.
     */
    val dependenciesStore: Path? = null,
    /** A Maven mirror, from `PLINTO_MAVEN_MIRROR`. */
    val mavenMirror: String? = null,
) {
    val dependencies: Path
        get() = plintoHome.resolve("dependencies")
    /** The plinto package cache below [dependencies]. */
    val packagesCache: Path
        get() = dependencies.resolve("plinto")
    /** The store's plinto directory, when there is a store. */
    val packagesStore: Path?
        get() = dependenciesStore?.resolve("plinto")
    val mavenCache: Path
        get() = dependencies.resolve("maven")
    fun cacheDir(tool: String): Path = dependencies.resolve(tool)

    val accessKeyFile: Path
        get() = plintoHome.resolve(LoginProxy.KEY_FILE)
    /** The login state, built on first use from the access key and [EngineSettings.accessKeyFile]. */
    val loginProxy by lazy { LoginProxy(accessKey, accessKeyFile, accessKeyRenewal) }

    // The override when set, else the default.
    val repository: String?
        get() = repositoryOverride ?: defaultRepository

    fun requireRepository(): String = requireRepository(null)

    /** The base URL of [organization] (null is vicio); fails when there is no repository or it is not an http(s) URL. */
    fun requireRepository(organization: String?): String {
        // Membership is checked against vicio when no organization is named, yet the returned URL
        // is then the repository itself.
        val target = organization ?: Organizations.FIRST
        // Fails early when the stored login shows no membership.
        requireMember(target)
        // The membership check runs before the repository check, so a stale login fails first even
        // when no repository is set.
        val url = repository ?: throw BuildFailure(NO_REPOSITORY)
        val base = organizationUrl(url, organization)
        // A URL without an http or https scheme, or one with no host, yields null here, as does
        // one that URI cannot parse; any of these fails the build below.
        val valid = runCatching { URI(base) }.getOrNull()?.takeIf { it.scheme in setOf("http", "https") && !it.host.isNullOrEmpty() }
        if (valid == null) throw BuildFailure("the repository '$base' is not a URL like http://localhost:8080")
        return base
    }

    /** The organizations stored for the access key, or null when there is no key or the stored key is a different
     *  one. */
    val organizations: List<String>?
        get() {
            val key = accessKey ?: return null
            // A key from PLINTO_ACCESS_KEY that differs from the stored one gives null, so the
            // stored organizations never apply to another key.
            return takeIf { key == AccessKeyFile.read(accessKeyFile) }?.let { AccessKeyFile.organizations(accessKeyFile) }
        }

    /** The organization to act for: [named] when given, else the only stored one, vicio when there is no record or
     *  vicio is among them, and an error otherwise. */
    fun organization(named: String?): String {
        // A named organization is always returned when it passes the membership check, even when
        // there is no stored record.
        named?.let { requireMember(it); return it }
        val stored = organizations ?: return Organizations.FIRST
        // A single stored organization wins even when it is not vicio.
        if (stored.size == 1) return stored.single()
        if (Organizations.FIRST in stored) return Organizations.FIRST
        // This is reached only after the vicio check, so an empty list is the case where the login
        // recorded no organization.
        if (stored.isEmpty()) throw BuildFailure("you are in no organization, as of your last plinto login: log in again once you are invited into one")
        throw BuildFailure("you are in several organizations (${stored.joinToString(", ")}): name one with --organization")
    }

    // Fails when the stored organizations do not include the one asked for; without a record there is nothing to check.
    private fun requireMember(organization: String) {
        val stored = organizations ?: return
        if (organization in stored) return
        // An empty record reads "none" here, so the message never ends in a blank list.
        val known = stored.joinToString(", ").ifEmpty { "none" }
        throw BuildFailure("you are not a member of $organization: your organizations are $known, as of your last plinto login (log in again if you joined $organization since)")
    }

    companion object {
        const val DEFAULTS_RESOURCE = "META-INF/plinto/defaults.properties"

        const val NO_REPOSITORY = "plinto has no repository: build it with -Pplinto.repository=<url>, or set PLINTO_REPOSITORY"

        const val MAVEN_REDIRECT = "PLINTO_MAVEN_REDIRECT"

        const val DEPENDENCIES_STORE = "PLINTO_DEPENDENCIES_STORE"

        const val MAVEN_MIRROR = "PLINTO_MAVEN_MIRROR"

        /** The organization registry's URL for [organization]: the public space is the repository itself, private ones
         * sit in the repository below their name. */
        fun organizationUrl(url: String, organization: String?) =
            if (organization == null || organization == Organizations.FIRST) url else "${url.trimEnd('/')}/$organization"

        fun fromEnvironment(renewal: AccessKeyRenewal? = null): EngineSettings {
            // PLINTO_HOME is taken as given, even when empty; only an unset variable falls back to
            // the user's home.
            val home = System.getenv("PLINTO_HOME")?.let { Paths.get(it) } ?: defaultHome()
            return EngineSettings(
                home,
                System.getenv("PLINTO_REPOSITORY"),
                defaults().getProperty("repository")?.trim()?.takeIf { it.isNotEmpty() },
                accessKey(System.getenv(LoginProxy.VARIABLE), home),
                renewal,
                System.getenv(MAVEN_REDIRECT) == "true",
                System.getenv(DEPENDENCIES_STORE)?.takeIf(String::isNotBlank)?.let { Paths.get(it) },
                System.getenv(MAVEN_MIRROR)?.takeIf(String::isNotBlank),
            )
        }

        fun defaultHome(): Path = Paths.get(System.getProperty("user.home"), ".plinto")

        // The trimmed variable when it is not empty, else the stored key.
        internal fun accessKey(variable: String?, plintoHome: Path): String? =
            variable?.trim()?.takeIf { it.isNotEmpty() } ?: AccessKeyFile.read(plintoHome.resolve(LoginProxy.KEY_FILE))

        /**
         * The bundled defaults. A missing resource leaves the properties empty, so a default read from it is null rather
         * than an error.
         */
        internal fun defaults() = Properties().also { props -> EngineSettings::class.java.classLoader.getResourceAsStream(DEFAULTS_RESOURCE)?.use(props::load) }
    }
}
