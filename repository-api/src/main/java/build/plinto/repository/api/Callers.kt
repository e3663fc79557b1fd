package build.plinto.repository.api

import java.security.MessageDigest

/**
 * Who is calling, and whether that caller may write.
 *
 * Two kinds of caller reach the API: a *person* at the frontend's sign-in, which the api
 * sees as a bare name, and a *program* holding the token, which the api sees as a bearer.
 * The frontend passes a person's name along with the `X-Plinto-Gateway` header, guarded by
 * a shared secret.
 *
 * Every rule about callers lives here. The token and the gateway secret are compared in
 * constant time.
 *
 * **Writes are opt-in.** A deployment with neither a token nor a gateway secret cannot
 * change anything at all.
 */
class Callers(token: String?, gatewaySecret: String?) {

    /**
     * A blank token is treated as none, so an empty or whitespace Authorization value can never
     * match it.
     */
    private val token = token?.takeIf { it.isNotBlank() }

    /**
     * Held by the frontend. When it is present, the frontend names a person in
     * [LOGIN_USER_HEADER]; when it is absent, a person cannot be named and a change comes
     * from a program or not at all.
     */
    private val gatewaySecret = gatewaySecret?.takeIf { it.isNotBlank() }

    /** Whether writes are possible at all. Behind a gateway a person authenticates, so a gateway secret alone is enough. */
    val writable: Boolean get() = token != null || gatewaySecret != null

    /** Whether names arrive through the gateway. */
    val behindGateway: Boolean get() = gatewaySecret != null

    /** Someone making a request: a signed-in [User] or a bearer [Program]. */
    sealed interface Caller

    data class User(
        val name: String,
        val viaKey: Boolean,
        val platformAdmin: Boolean = false,
        val organization: String? = null,
        val organizationAdmin: Boolean = false,
        val organizations: Set<String> = setOfNotNull(organization),
    ) : Caller

    /**
     * As a data object, Program compares equal to itself everywhere, which lets organization()
     * test caller == Program.
     */
    data object Program : Caller

    /**
     * Whether a caller may go ahead: [Allowed] with who is calling, or [Refused] with the
     * status and the reason.
     */
    sealed interface Decision
    data class Allowed(val caller: Caller) : Decision
    /**
     * Refused is also a Scope, so organization() can return a refusal in place of a Within.
     */
    data class Refused(val status: Int, val message: String) : Decision, Scope

    /** Whether the caller presented the deployment's bearer token. */
    private fun bearer(header: (String) -> String?): Boolean {
        val token = token ?: return false
        val sent = header("Authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)
            ?.trim()
        // Constant-time comparison, so response timing does not show how much of the token was
        // right.
        return same(sent, token)
    }

    /**
     * The authenticated user, proven by the frontend's gateway secret rather than claimed by
     * the browser. There is no policy here.
     */
    fun user(header: (String) -> String?): User? {
        val secret = gatewaySecret ?: return null
        // same() is false for a missing header, so a request without the gateway header asserts
        // nothing.
        val proven = same(header(GATEWAY_HEADER), secret)
        if (!proven) return null
        // Only the exact text "true" grants admin; "True", "1" or a missing header do not.
        val platformAdmin = header(PLATFORM_ADMIN_HEADER) == "true"
        // The organization the user is working in right now, dropped unless it is a valid
        // organization name.
        val organization = header(ORGANIZATION_HEADER)?.trim()?.takeIf(Organizations.NAME::matches)
        // Organization admin is dropped whenever the current organization was absent or failed
        // Organizations.NAME.
        val organizationAdmin = organization != null && header(ORGANIZATION_ADMIN_HEADER) == "true"
        // Every organization the caller belongs to, plus the one they are working in.
        val organizations = header(ORGANIZATIONS_HEADER).orEmpty()
            .split(',').map(String::trim).filter(Organizations.NAME::matches).toSet() +
            setOfNotNull(organization)
        // The sign-in name wins over the key user when both are present; viaKey records which one
        // supplied the name.
        header(LOGIN_USER_HEADER)?.let(::name)?.let {
            return User(it, viaKey = false, platformAdmin, organization, organizationAdmin, organizations)
        }
        // This header is only honoured after the gateway secret was proven, just like Remote-User.
        header(AccessKey.USER_HEADER)?.let(::name)?.let {
            return User(it, viaKey = true, platformAdmin, organization, organizationAdmin, organizations)
        }
        return null
    }

    /**
     * Who is calling, and in which organization they are working, as one decision.
     *
     * A user may ask for any organization they belong to; one they do not belong to is
     * answered as if it did not exist. Without a request, a user works in their current
     * organization, and a user with none is refused.
     *
     * A program, or a caller with no identity, names its organization here or in
     * [ORGANIZATION_HEADER], or works in the default one.
     */
    fun organization(header: (String) -> String?, requested: String? = null): Scope {
        // The bearer token is checked first, so a request that holds it counts as a Program even
        // when it also carries gateway headers for a person.
        val caller = if (bearer(header)) Program else user(header)
        return when (caller) {
            is User -> when {
                requested != null && requested in caller.organizations -> Within(requested, caller)
                // A user asking for an organization they do not belong to gets the same 404 as for
                // a missing one, so membership of other organizations is not revealed.
                requested != null -> Refused(404, "there is no organization “$requested”")
                caller.organization == null -> Refused(404, "${caller.name} is in no organization")
                else -> Within(caller.organization, caller)
            }
            else -> {
                val named = requested ?: header(ORGANIZATION_HEADER)?.trim()
                when {
                    // A program or an anonymous caller that names no organization lands in
                    // "vicio"; a User never reaches this branch.
                    named == null -> Within(Organizations.FIRST, caller)
                    named.matches(Organizations.NAME) -> Within(named, caller)
                    // Only a program is told the name is malformed (400); anyone else gets the
                    // same 404 as for an organization that does not exist.
                    caller == Program -> Refused(400, "“$named” is no organization name")
                    else -> Refused(404, "there is no organization “$named”")
                }
            }
        }
    }

    /** The organization a caller works in, or the reason there is none. */
    sealed interface Scope
    /**
     * The caller is null when neither a token nor a proven gateway name was presented.
     */
    data class Within(val organization: String, val caller: Caller?) : Scope

    /**
     * Who a caller asks to be acted on behalf of. Only a program holding the bearer token
     * may name someone; for anyone else this is nothing.
     */
    fun onBehalfOf(header: (String) -> String?): String? {
        // The header is read first, but the name is returned only when the same request also holds
        // the bearer token.
        val named = header(ON_BEHALF_OF_HEADER)?.let(::name) ?: return null
        return named.takeIf { bearer(header) }
    }

    /**
     * Whether the caller is one of the platform's administrators, as distinct from the
     * people the deployment serves. A program holding the bearer token is always allowed.
     */
    fun platformAdmin(header: (String) -> String?): Decision {
        if (bearer(header)) return Allowed(Program)
        // The refusal text points a person to sign in when a gateway is configured, and otherwise
        // to the token.
        val user = user(header) ?: return Refused(401, if (gatewaySecret != null) "sign in" else "missing or wrong token")
        if (!user.platformAdmin) return Refused(403, "only plinto's admins may do this")
        return Allowed(user)
    }

    /** The caller, with no question asked: a user, a program, or nobody. */
    fun of(header: (String) -> String?): Caller? =
        user(header) ?: if (bearer(header)) Program else null

    /** May this request change anything, and who is asking. */
    fun write(header: (String) -> String?): Decision = when {
        // Checked before anything else, so with neither token nor gateway secret even a
        // correct-looking request is refused.
        !writable -> Refused(403, "writes are disabled")
        bearer(header) -> Allowed(Program)
        else -> {
            val user = user(header)
            when {
                user == null -> Refused(401, if (gatewaySecret != null) "sign in" else "missing or wrong token")
                // A change that the browser reports as coming from anywhere but the site's
                // own page is refused.
                else -> header("Sec-Fetch-Site").let { origin ->
                    if (origin == null || origin == "same-origin") Allowed(user)
                    else Refused(403, "a change must come from the app's own page, not $origin")
                }
            }
        }
    }

    /** A name is an identifier, not free text: non-empty, at most 100 characters, and free of control characters. */
    private fun name(text: String): String? = text.trim()
        .takeIf { it.isNotEmpty() && it.length <= 100 && it.none(Char::isISOControl) }

    /**
     * same() is public so other places can compare secrets in constant time.
     */
    companion object {
        /**
         * Passed by the frontend: it carries the deployment's gateway secret, so a request
         * that does not hold that secret asserts nothing at all.
         */
        const val GATEWAY_HEADER = "X-Plinto-Gateway"

        /** The signed-in person's name, as the gateway passes it. */
        const val LOGIN_USER_HEADER = "Remote-User"

        /** The person a program asks to act for. */
        const val ON_BEHALF_OF_HEADER = "X-Plinto-On-Behalf-Of"

        /** The organization the caller is working in, as the frontend knew it when it asked. */
        const val ORGANIZATION_HEADER = "X-Plinto-Org"

        /** Every organization the caller belongs to, comma-separated. */
        const val ORGANIZATIONS_HEADER = "X-Plinto-Orgs"

        /** Whether that caller may administer the organization they are working in. */
        const val ORGANIZATION_ADMIN_HEADER = "X-Plinto-Org-Admin"

        /** What stands for no organization at all. */
        const val NO_ORGANIZATION = "-"

        /** Whether the caller is one of the platform's operators. */
        const val PLATFORM_ADMIN_HEADER = "X-Plinto-Platform-Admin"

        /** The environment variable that holds the gateway secret. */
        const val GATEWAY_SECRET_ENV = "PLINTO_GATEWAY_SECRET"

        /**
         * Equality without the timing of the comparison telling a stranger how much of a
         * guess was right, by way of [MessageDigest.isEqual].
         */
        fun same(sent: String?, expected: String): Boolean =
            sent != null && MessageDigest.isEqual(sent.toByteArray(), expected.toByteArray())
    }

}
