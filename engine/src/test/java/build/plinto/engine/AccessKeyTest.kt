/*
 * Tests the access-key file, LoginProxy and EngineSettings. The file stores a key and the
 * organizations from the last login. The proxy attaches the key to HTTP requests, renews it
 * through an AccessKeyRenewal and turns a 401 into a login hint. EngineSettings picks an
 * organization and builds its repository URL. The three keys differ only in their text and in how
 * long they have left against a fixed clock, so the renew calls the proxy makes show which key it
 * sent.
 */
package build.plinto.engine

import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.AccessKey
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AccessKeyTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Fixed instant that the proxies' clock is pinned to, so each key's time left is exact: one
     * hour, ten days and thirty days.
     */
    private val now = Instant.parse("2026-12-12T08:00:00Z")
    private val expiring = AccessKey("some.one", now.plus(Duration.ofHours(1)), "SHA256:abc+/", "old")
    private val lasting = AccessKey("some.one", now.plus(Duration.ofDays(10)), "SHA256:abc+/", "refused")
    private val fresh = AccessKey("some.one", now.plus(Duration.ofDays(30)), "SHA256:abc+/", "fresh")

    @Test
    fun `the access-key file keeps the key and the organizations`() {
        // The parent directory does not exist yet, so write must create it.
        val file = dir.resolve("home/access-key")
        AccessKeyFile.write(file, expiring, listOf("acme", "beta"))
        assertEquals(expiring.text, AccessKeyFile.read(file))
        // Writing without organizations replaces the key but keeps the list from the earlier
        // write, as the next assertions check.
        AccessKeyFile.write(file, fresh)
        assertEquals(fresh.text, AccessKeyFile.read(file))
        assertEquals(listOf("acme", "beta"), AccessKeyFile.organizations(file))
        // Only the owner may read or write the key file; this check needs a POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))
    }

    @Test
    fun `requests carry the key, renew it once, and explain a refusal`() {
        // Accepts only the fresh key; refuses another as expired, and a request without one.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // The body echoes the key the request carried, so each assertion shows which key the
            // proxy finally sent.
            createContext("/") { exchange ->
                val key = exchange.requestHeaders.getFirst(LoginProxy.HEADER)
                // Every key except the fresh one gets the refusal header with reason expired,
                // which loginHint turns into "as it has expired".
                if (key != null && key != fresh.text) exchange.responseHeaders.add(AccessKey.REFUSED_HEADER, "expired")
                val body = (key ?: "").toByteArray()
                exchange.sendResponseHeaders(if (key == fresh.text) 200 else 401, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // The server was bound to port 0, so the real port is read back from it.
        val url = "http://127.0.0.1:${server.address.port}"
        val http = HttpClient.newHttpClient()
        val file = dir.resolve("access-key")
        val renewals = mutableListOf<Boolean>()
        // Records each call's refused flag and always hands back the fresh key.
        val renewal = object : AccessKeyRenewal {
            override fun renew(refused: Boolean): String { renewals += refused; return fresh.text }
        }
        fun send(proxy: LoginProxy) = proxy.send(http, URI("$url/packages"), HttpResponse.BodyHandlers.ofString()) { it.GET().build() }
        val clock = Clock.fixed(now, ZoneOffset.UTC)
        try {
            // The key an hour from expiry is renewed with refused = false, and the request then
            // succeeds with the fresh key.
            assertEquals(fresh.text, send(LoginProxy(expiring.text, file, renewal, clock)).body())
            assertEquals(listOf(false), renewals)
            // The key ten days out is refused by the server first, so this renewal gets true.
            assertEquals(fresh.text, send(LoginProxy(lasting.text, file, renewal, clock)).body())
            assertEquals(listOf(false, true), renewals)

            // Without a renewal the refusal stands, and the hint names both key sources and the
            // server's reason.
            val kept = LoginProxy(lasting.text, file, null, clock)
            assertEquals(
                "$url did not accept the access key from PLINTO_ACCESS_KEY or $file, as it has expired: run plinto login (HTTP 401)",
                kept.loginHint(url, send(kept)),
            )
            // With no key no header is sent, so the server adds no refusal reason and the hint
            // asks for a login instead.
            val none = LoginProxy(null, file)
            assertEquals("$url asks for a login: run plinto login, which puts an access key in $file (HTTP 401)", none.loginHint(url, send(none)))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `settings name the organization and its repository`() {
        val home = dir.resolve("home")
        AccessKeyFile.write(home.resolve("access-key"), fresh, listOf("acme", "beta"))
        // requireRepository appends the organization to the override, which is a base URL.
        val settings = EngineSettings(home, repositoryOverride = "http://127.0.0.1:9/", accessKey = fresh.text)
        assertEquals("acme", settings.organization("acme"))
        assertEquals("http://127.0.0.1:9/acme", settings.requireRepository("acme"))
        fun failure(action: () -> Unit) = assertThrows<BuildFailure> { action() }.message
        // The file lists two organizations and none is named, so organization cannot choose one
        // and fails.
        assertEquals("you are in several organizations (acme, beta): name one with --organization", failure { settings.organization(null) })
        assertEquals(
            "you are not a member of zeta: your organizations are acme, beta, as of your last plinto login (log in again if you joined zeta since)",
            failure { settings.requireRepository("zeta") },
        )
        // Without an override there is no repository, and the error is the shared NO_REPOSITORY
        // text.
        assertEquals(EngineSettings.NO_REPOSITORY, failure { settings.copy(repositoryOverride = null).requireRepository("acme") })
        // An override without a scheme is refused with a hint at the URL form.
        assertEquals("the repository 'localhost:8080' is not a URL like http://localhost:8080", failure { settings.copy(repositoryOverride = "localhost:8080", accessKey = null).requireRepository() })
        AccessKeyFile.write(home.resolve("access-key"), fresh, listOf("beta"))
        // A copy made after the file holds one organization picks that one without --organization.
        assertEquals("beta", settings.copy().organization(null))
        assertEquals("vicio", settings.copy(accessKey = expiring.text).organization(null))
    }
}
