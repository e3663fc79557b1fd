package build.plinto.repository.api

/**
 * The organization namespace. An organization is addressed in paths by its name, which is the
 * leading path segment.
 */
object Organizations {

    /** The platform's own first organization. */
    const val FIRST: String = "vicio"

    /** Its catalog. */
    const val CATALOG: String = "plinto"

    /**
     * An organization's name: a lowercase slug of 1–39 characters. The first character is
     * `[a-z0-9]`, the rest `[a-z0-9-]`, and the end is never a hyphen, so underscores do not occur.
     */
    val NAME = Regex("[a-z0-9]([a-z0-9-]{0,37}[a-z0-9])?")

    /** Names that cannot be an organization: the platform's own and the names of its routes. */
    val RESERVED: Set<String> = setOf(
        "plinto", "admin", "api", "www", "auth", "app", "apps",
        "static", "assets", "files", "git", "ssh", "health", "worker", "internal",
        "check", "sign-in", "sign-out", "welcome", "invitations", "not-yet", "callback", "me",
        "settings", "help",
        "builds", "deploys", "downloads", "environments", "import", "merge", "new", "organizations",
        "packages", "people", "pipelines", "pools", "repos", "reviews", "runs", "sources",
        "ssh-keys", "templates", "version-groups",
        "groups", "workers",
        "search", "repo-api",
        "build-api", "accounts-api", "pipelines-api", "environments-api", "templates-api",
        "revisions", "origins", "package-settings",
        "imports", "releases", "pointers", "plans", "favourites", "candidates", "deployments",
        "checks"
    )

    /**
     * Resolve the leading organization address out of a path's segments.
     *
     * A first segment that is one of [routes], or that is not shaped like [NAME], names no
     * organization; then [Addressed.organization] is null and [Addressed.path] is the whole path.
     * Otherwise the first segment is the organization and [Addressed.path] is the rest.
     */
    fun addressed(segments: List<String>, routes: Set<String>): Addressed {
        // An empty path addresses no organization and stays empty.
        val first = segments.firstOrNull() ?: return Addressed(null, segments)
        // Routes are checked before the name shape because most route names, such as "builds",
        // also match NAME and would otherwise be taken as an organization.
        if (first in routes) return Addressed(null, segments)
        // The whole segment must match, so ["vicio", "repos"] gives organization "vicio" and path
        // ["repos"], while "Vicio" or "a_b" falls through.
        if (NAME.matches(first)) return Addressed(first, segments.drop(1))
        // A segment like "-x" or one of 40 characters is kept in the path.
        return Addressed(null, segments)
    }

    /** A path split into its leading organization address, if any, and the remaining segments. */
    data class Addressed(val organization: String?, val path: List<String>)

}
