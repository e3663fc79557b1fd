/*
 * Checks how Callers tells who sent a request from a header lookup: a bearer token that equals the
 * configured one marks the program, and a user's name counts only when the gateway header carries
 * the configured secret. The tests then cover which organization a request acts in, who may write,
 * who is a platform admin and when someone can be acted for, each answered with Allowed, Within or
 * Refused and a status code with its message.
 */
package build.plinto.repository.api

import build.plinto.repository.api.Callers.Companion.GATEWAY_HEADER
import build.plinto.repository.api.Callers.Companion.LOGIN_USER_HEADER
import build.plinto.repository.api.Callers.Companion.ON_BEHALF_OF_HEADER
import build.plinto.repository.api.Callers.Companion.ORGANIZATIONS_HEADER
import build.plinto.repository.api.Callers.Companion.ORGANIZATION_ADMIN_HEADER
import build.plinto.repository.api.Callers.Companion.ORGANIZATION_HEADER
import build.plinto.repository.api.Callers.Companion.PLATFORM_ADMIN_HEADER
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class CallersTest {
    /**
     * The bearer and gateway pairs below carry these same two values, so they pass the checks.
     */
    private val callers = Callers("token", "secret")
    private val bearer = "Authorization" to "Bearer token"
    private val gateway = GATEWAY_HEADER to "secret"

    /**
     * The lookup is a plain map get: a header left out returns null, and names must match exactly.
     */
    private fun headers(vararg headers: Pair<String, String>): (String) -> String? = headers.toMap()::get

    private val ann = Callers.User("ann", viaKey = false, organization = "acme", organizationAdmin = true, organizations = setOf("beta", "acme"))

    @Test
    fun `a person is named only through the gateway's secret`() {
        // The name is trimmed, Bad_Name is dropped from the organizations as no valid name, and
        // the active organization from its own header is added to the set.
        val named = headers(gateway, LOGIN_USER_HEADER to " ann ", ORGANIZATION_HEADER to "acme", ORGANIZATION_ADMIN_HEADER to "true", ORGANIZATIONS_HEADER to "beta, Bad_Name")
        assertEquals(ann, callers.user(named))
        // A user named through the access-key header is marked viaKey.
        assertEquals(Callers.User("bob", viaKey = true), callers.user(headers(gateway, AccessKey.USER_HEADER to "bob")))
        // A wrong gateway secret, or none configured, leaves the user unnamed even when the user
        // header is set.
        assertEquals(null, callers.user(headers(GATEWAY_HEADER to "guess", LOGIN_USER_HEADER to "ann")))
        assertEquals(null, Callers("token", null).user(headers(gateway, LOGIN_USER_HEADER to "ann")))
        // A matching bearer token makes the caller the program, and the empty user header is not
        // read as a name.
        assertEquals(Callers.Program, callers.of(headers(bearer, gateway, LOGIN_USER_HEADER to "")))
        assertEquals(null, callers.of(headers("Authorization" to "Bearer guess")))
        // A blank token and an empty secret leave Callers unable to write.
        assertFalse(Callers(" ", "").writable)
    }

    @Test
    fun `an organization is one the caller belongs to or names`() {
        val ann = headers(gateway, LOGIN_USER_HEADER to "ann", ORGANIZATION_HEADER to "acme", ORGANIZATIONS_HEADER to "beta")
        // A named organization must be one the user belongs to; with none named, the organization
        // header decides.
        assertEquals(Callers.Within("beta", callers.user(ann)), callers.organization(ann, "beta"))
        assertEquals(Callers.Within("acme", callers.user(ann)), callers.organization(ann))
        // Naming one outside the user's organizations gets the same 404 as a name that does not
        // exist.
        assertEquals(Callers.Refused(404, "there is no organization “zeta”"), callers.organization(ann, "zeta"))
        assertEquals(Callers.Refused(404, "bob is in no organization"), callers.organization(headers(gateway, LOGIN_USER_HEADER to "bob")))
        // The program without an organization header acts in vicio; with the header it acts in the
        // one named.
        assertEquals(Callers.Within("vicio", Callers.Program), callers.organization(headers(bearer)))
        assertEquals(Callers.Within("acme", Callers.Program), callers.organization(headers(bearer, ORGANIZATION_HEADER to "acme")))
        // The program naming an invalid name gets 400, while a request with no caller gets 404 for
        // the same name.
        assertEquals(Callers.Refused(400, "“Bad_Name” is no organization name"), callers.organization(headers(bearer), "Bad_Name"))
        assertEquals(Callers.Refused(404, "there is no organization “Bad_Name”"), callers.organization(headers(), "Bad_Name"))
    }

    @Test
    fun `writes, admin rights and acting for someone are decided per caller`() {
        // A same-origin Sec-Fetch-Site lets a user's write through; cross-site is refused with
        // 403.
        val ann = headers(gateway, LOGIN_USER_HEADER to "ann", "Sec-Fetch-Site" to "same-origin")
        // With no token configured, writes are refused with 403 even for a bearer header.
        assertEquals(Callers.Refused(403, "writes are disabled"), Callers(null, null).write(headers(bearer)))
        assertEquals(Callers.Allowed(Callers.Program), callers.write(headers(bearer)))
        assertEquals(Callers.Allowed(Callers.User("ann", viaKey = false)), callers.write(ann))
        assertEquals(Callers.Refused(403, "a change must come from the app's own page, not cross-site"),
            callers.write(headers(gateway, LOGIN_USER_HEADER to "ann", "Sec-Fetch-Site" to "cross-site")))
        // With a gateway secret configured, an anonymous write is told to sign in; without one,
        // the 401 names the token.
        assertEquals(Callers.Refused(401, "sign in"), callers.write(headers()))
        assertEquals(Callers.Refused(401, "missing or wrong token"), Callers("token", null).write(headers()))

        assertEquals(Callers.Allowed(Callers.Program), callers.platformAdmin(headers(bearer)))
        // A user becomes a platform admin only through the platform-admin header set to true; the
        // program always passes.
        assertEquals(Callers.Refused(403, "only plinto's admins may do this"), callers.platformAdmin(ann))
        val admin = headers(gateway, LOGIN_USER_HEADER to "root", PLATFORM_ADMIN_HEADER to "true")
        assertEquals(Callers.Allowed(Callers.User("root", viaKey = false, platformAdmin = true)), callers.platformAdmin(admin))

        // Only the program may act on behalf of another name; a user's request gets null.
        assertEquals("carl", callers.onBehalfOf(headers(bearer, ON_BEHALF_OF_HEADER to "carl")))
        assertEquals(null, callers.onBehalfOf(headers(gateway, LOGIN_USER_HEADER to "ann", ON_BEHALF_OF_HEADER to "carl")))
    }
}
