/*
 * Tests PackageClones, which finds a package's git source and clones it into a workspace
 * directory, then checks the project there. It looks first in the build service's registered
 * sources and then in the source recorded in the release that the group pins. It also covers
 * sshRemote, which maps the build service's git URLs to its SSH address, and accessKeyOptions,
 * which adds the key header only for the service's URLs. Real git repositories are made on disk,
 * so git must be installed.
 */
package build.plinto.engine

import build.plinto.engine.StandIns.Companion.write
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.PackageMetadata
import build.plinto.repository.api.VersionGroup
import java.nio.file.Path
import kotlin.io.path.exists
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import build.plinto.repository.api.PackageSource as ReleasedSource

class PackageClonesTest {
    @TempDir
    lateinit var dir: Path

    /** A git repository on branch main holding a project [name] at [path]. */
    private fun repository(repo: String, name: String, path: String = "."): Path {
        val root = dir.resolve(repo)
        write(root.resolve("$path/plinto.conf"), "name = $name\nversion = 1.0\nbuild = java-lib")
        // The identity is passed to each command, so the commit works without a global git
        // configuration.
        for (args in listOf(listOf("init", "-q", "-b", "main"), listOf("add", "."), listOf("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "init"))) {
            assertEquals(0, ProcessBuilder(listOf("git", "-C", root.toString()) + args).inheritIO().start().waitFor())
        }
        return root
    }

    @Test
    fun `sources clone from the build service's registered source, else from the pinned release's`() = StandIns(dir).use { stand ->
        val lib = repository("lib-repo", "lib")
        // misnamed and json point at the lib repository too, to cause the two failures checked
        // below.
        write(stand.data.resolve("sources/lib.json"), """{"git": "$lib", "branch": "main", "path": "."}""")
        write(stand.data.resolve("sources/misnamed.json"), """{"git": "$lib", "branch": "main", "path": "."}""")
        write(stand.data.resolve("sources/json.json"), """{"git": "$lib", "branch": "main", "path": "."}""")
        // The service's SSH address, plus a former HTTP URL whose git paths also map to it.
        write(stand.data.resolve("ssh.json"), """{"url": "ssh://git@127.0.0.1:2222", "formerUrls": ["http://old.example"]}""")
        val tools = repository("tools-repo", "tool", "tool")
        // tool has no registered source, only the one in its release metadata, with the project in
        // a subdirectory.
        stand.publish("tool", "1.0-1", metadata = PackageMetadata("tool", "1.0-1", source = ReleasedSource(tools.toString(), "main", "tool", "abc")))
        // bare is released without a source.
        stand.publish("bare", "1.0-1")
        val group = VersionGroup("main", mapOf("tool" to listOf("1.0-1"), "bare" to listOf("1.0-1")))

        val service = BuildServiceClient(stand.url, stand.settings.loginProxy)
        val client = RepositoryAccess.client(stand.url, stand.settings, stand.logger, null)
        val said = mutableListOf<String>()
        // The first lookup uses registered sources and the second falls back to the pinned
        // release; messages go to said so they can be checked.
        val clones = PackageClones(
            service::source,
            { name, version -> client.released(name, version).source?.let { PackageSource(it.git, it.branch, it.path) } },
            GitSourceControl(inheritOutput = false, buildService = stand.url),
            remote = { sshRemote(stand.url, service::ssh, it) },
            out = { said += it },
        )
        val sources = dir.resolve("sources")
        assertEquals(sources.resolve("lib"), clones.clone(sources, "lib") { group })
        // Cloning the same name again reuses the existing clone instead of failing.
        assertEquals(sources.resolve("lib"), clones.clone(sources, "lib") { group })
        assertEquals(listOf("Cloning $lib (main) into ${sources.resolve("lib")}", "${sources.resolve("lib")} is already a clone of $lib"), said)
        // The repository is cloned whole, but the returned path is the project's subdirectory.
        assertEquals(sources.resolve("tool/tool"), clones.clone(sources, "tool") { group })
        assertTrue(sources.resolve("tool/tool/plinto.conf").exists())

        fun failure(name: String) = assertThrows<BuildFailure> { clones.clone(sources, name) { group } }.message
        // The cloned project's name must match the package asked for.
        assertEquals("the project in ${sources.resolve("misnamed")} is named lib, not misnamed; not added to the workspace", failure("misnamed"))
        // A foreign file makes the directory not a clone, and it is refused rather than
        // overwritten.
        write(sources.resolve("json/notes.txt"), "mine")
        assertEquals("${sources.resolve("json")} already exists and is not a clone of $lib; move it out of the way first", failure("json"))
        assertEquals("bare 1.0-1 has no source to clone: it was released without one (like Maven proxies and packages of uploaded files), so it is used as released", failure("bare"))
        assertEquals("no package ghost to add: the build service has no source for it and version group main pins no release of it", failure("ghost"))

        // Both the current and a former service URL map to the SSH address, keeping the path after
        // git/; other hosts are left as they are.
        assertEquals("ssh://git@127.0.0.1:2222/lib", sshRemote(stand.url, service::ssh, "${stand.url}/git/lib"))
        assertEquals("ssh://git@127.0.0.1:2222/lib", sshRemote(stand.url, service::ssh, "http://old.example/git/lib"))
        assertEquals("https://example.org/git/lib", sshRemote(stand.url, service::ssh, "https://example.org/git/lib"))
        // The empty value first clears any earlier extraHeader for the service's URL, then the key
        // header is set.
        assertEquals(listOf("-c", "http.${stand.url}/.extraHeader=", "-c", "http.${stand.url}/.extraHeader=X-Plinto-Key: KEY"),
            accessKeyOptions(stand.url, "${stand.url}/git/lib") { "KEY" })
        // A local path is not the build service, so no key options are added.
        assertEquals(emptyList<String>(), accessKeyOptions(stand.url, lib.toString()) { "KEY" })
    }
}
