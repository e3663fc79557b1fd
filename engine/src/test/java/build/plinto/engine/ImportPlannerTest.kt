/*
 * Tests ImportPlanner. It takes coordinates in a foreign ecosystem and resolves their dependency
 * tree through an ImportTree for Maven, npm, Go, Cargo or a toolchain. It plans one package per
 * node, each with a name, version, status and dependencies. In these cases a package already
 * published at that version is RELEASED, an unpublished one is NEW, and a new version of a
 * published package is NEW_VERSION. Tests publish packages with an import origin first so the
 * planner can match them; some also need outside tools, such as Maven Central, npm under /usr, a
 * Go toolchain and cargo.
 */
package build.plinto.engine

import build.plinto.engine.StandIns.Companion.write
import build.plinto.engine.StandIns.Companion.zip
import build.plinto.engine.imports.CrateTree
import build.plinto.engine.imports.GoTree
import build.plinto.engine.imports.ImportNode
import build.plinto.engine.imports.ImportPlanner
import build.plinto.engine.imports.ImportTree
import build.plinto.engine.imports.MavenTree
import build.plinto.engine.imports.NpmTree
import build.plinto.engine.imports.ToolchainTree
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.ImportPlan
import build.plinto.repository.api.PackageMetadata
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.VersionGroup
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ImportPlannerTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var stand: StandIns

    @BeforeEach
    fun start() {
        stand = StandIns(dir)
    }

    @AfterEach
    fun stop() = stand.close()

    /**
     * Builds a fresh planner per call, so tests can vary the group, and names maps coordinates to
     * chosen package names.
     */
    private fun plan(tree: ImportTree, coordinates: String, group: VersionGroup? = null, names: Map<String, String> = emptyMap()): ImportPlan =
        ImportPlanner(RepositoryAccess.client(stand.url, stand.settings, stand.logger, null), tree, group).plan(coordinates, names)

    /** Each planned package as `name version status {dependencies}`. */
    private fun ImportPlan.rows() = packages.map { "${it.name} ${it.version} ${it.status} ${it.dependencies}" }

    /**
     * Publishes a package whose metadata records the ecosystem and id it was imported from, which
     * is what lets an import match it.
     */
    private fun imported(name: String, version: String, kind: String, id: String) =
        stand.publish(name, version, metadata = PackageMetadata(name, version, origin = PackageOrigin(kind, id)))

    /** A Go tree over a `file://` module proxy holding example.com/greet v1.0.0, which requires example.com/words v1.1.0. */
    private fun goTree(): GoTree {
        val proxy = dir.resolve("proxy")
        fun module(path: String, version: String, requires: String, code: String) {
            val mod = "module $path\n\ngo 1.19\n$requires"
            val at = write(proxy.resolve("$path/@v/list"), version).parent
            write(at.resolve("$version.info"), """{"Version": "$version", "Time": "2026-01-01T00:00:00Z"}""")
            write(at.resolve("$version.mod"), mod)
            // Every file in a module zip sits under path@version, as the Go toolchain requires of
            // proxy downloads.
            zip(at.resolve("$version.zip"), mapOf("$path@$version/go.mod" to mod, "$path@$version/${path.substringAfterLast('/')}.go" to code))
        }
        module("example.com/words", "v1.1.0", "", "package words\n\nconst Hello = \"hello\"\n")
        module("example.com/greet", "v1.0.0", "\nrequire example.com/words v1.1.0\n",
            "package greet\n\nimport \"example.com/words\"\n\nfunc Hello() string { return words.Hello }\n")
        return GoTree(Path.of("/usr/lib/go"), dir.resolve("go"), "file://$proxy", "off")
    }

    @Test
    fun `a Maven artifact plans with Maven Central`() {
        // slf4j-api is already imported at 2.0.16, so it plans as RELEASED while slf4j-simple,
        // which needs it, is NEW.
        imported("Slf4jApi", "2.0.16", "maven", "org.slf4j:slf4j-api")
        // Names are the artifact id in CamelCase, so slf4j-simple becomes Slf4jSimple, and
        // dependencies come first.
        assertEquals(listOf("Slf4jApi 2.0.16 RELEASED {}", "Slf4jSimple 2.0.16 NEW {Slf4jApi=2.0.16}"),
            plan(MavenTree(dir.resolve("maven")), "org.slf4j:slf4j-simple:2.0.16").rows())
    }

    @Test
    fun `an npm package plans with npm`() {
        // npm names become CamelCase too: is-odd becomes IsOdd.
        assertEquals(listOf("IsNumber 6.0.0 NEW {}", "IsOdd 3.0.1 NEW {IsNumber=6.0.0}"),
            plan(NpmTree(Path.of("/usr"), dir.resolve("npm")), "is-odd@3.0.1").rows())
    }

    @Test
    fun `npm's lockfile leaves bundled packages out and makes a node of the chosen copy`() {
        // Wraps the given entries in a package-lock packages map after its root entry.
        fun lock(vararg packages: String) = """{"packages": {"": {}, ${packages.joinToString()}}}"""
        // b is bundled inside a, so it gets no node and a lists no dependencies.
        assertEquals(
            listOf(ImportNode("a", "1.0.0", emptyList())),
            NpmTree.nodes(lock(
                """"node_modules/a": {"version": "1.0.0", "bundleDependencies": ["b"], "dependencies": {"b": "^1.0.0"}}""",
                """"node_modules/a/node_modules/b": {"version": "1.0.0", "inBundle": true}""",
            ), "a", "1.0.0", null),
        )
        // p's copy of c, 1.2.0, comes first in dependency order, but 1.4.1 is chosen.
        val nodes = NpmTree.nodes(lock(
            """"node_modules/r": {"version": "1.0.0", "dependencies": {"p": "^1.0.0", "q": "^1.0.0"}}""",
            """"node_modules/p": {"version": "1.0.0", "dependencies": {"c": "^1.0.0"}}""",
            """"node_modules/p/node_modules/c": {"version": "1.2.0", "dependencies": {"d": "^1.0.0"}}""",
            """"node_modules/d": {"version": "1.0.0"}""",
            """"node_modules/q": {"version": "1.0.0", "dependencies": {"c": "^1.0.0"}}""",
            """"node_modules/c": {"version": "1.4.1"}""",
        ), "r", "1.0.0", null)
        // There is exactly one node for c, at the top-level 1.4.1 with no dependencies, since d
        // belonged to the 1.2.0 copy.
        assertEquals(ImportNode("c", "1.4.1", emptyList()), nodes.single { it.id == "c" })
    }

    @Test
    fun `a Go module plans with the Go toolchain through a module proxy`() {
        // A Go module is named by its last path segment in CamelCase, and its version keeps the v.
        assertEquals(listOf("Words v1.1.0 NEW {}", "Greet v1.0.0 NEW {Words=v1.1.0}"), plan(goTree(), "example.com/greet@v1.0.0").rows())
    }

    @Test
    fun `a dependency is raised to the version the group holds`() {
        // Two versions of Words are published, but the group holds only v1.2.0, so greet's v1.1.0
        // requirement is raised to it.
        imported("Words", "v1.1.0", "go", "example.com/words")
        imported("Words", "v1.2.0", "go", "example.com/words")
        val plan = plan(goTree(), "example.com/greet@v1.0.0", VersionGroup("main", mapOf("Words" to listOf("v1.2.0"))))
        assertEquals(listOf("Words v1.2.0 RELEASED {}", "Greet v1.0.0 NEW {Words=v1.2.0}"), plan.rows())
    }

    @Test
    fun `names another package holds clash`() {
        // Greet is taken by a package without an import origin, and the Go module would get that
        // name.
        stand.publish("Greet", "1.0-1", write(dir.resolve("greet.jar"), ""))
        val tree = goTree()
        assertEquals(
            "${ImportPlan.CLASHES}\n  example.com/greet: Greet is taken by another package",
            plan(tree, "example.com/greet@v1.0.0").clashes(),
        )
        // Chosen names clash regardless of case: hello and Hello are reported as the same name,
        // from both sides.
        assertEquals(
            "${ImportPlan.CLASHES}\n  example.com/words: hello would be the name of example.com/greet too" +
                "\n  example.com/greet: Hello would be the name of example.com/words too",
            plan(tree, "example.com/greet@v1.0.0", names = mapOf("example.com/greet" to "Hello", "example.com/words" to "hello")).clashes(),
        )
        // A chosen name that nobody holds leaves no clashes, and clashes() returns null.
        assertEquals(null, plan(tree, "example.com/greet@v1.0.0", names = mapOf("example.com/greet" to "GoGreet")).clashes())
    }

    @Test
    fun `a crate plans with Cargo from a directory source`() {
        val vendor = dir.resolve("vendor")
        // Cargo's directory source needs a .cargo-checksum.json beside each crate's sources.
        fun crate(name: String, version: String, dependencies: String) {
            write(vendor.resolve("$name-$version/Cargo.toml"), "[package]\nname = \"$name\"\nversion = \"$version\"\nedition = \"2021\"\n\n[dependencies]\n$dependencies")
            write(vendor.resolve("$name-$version/src/lib.rs"), "")
            write(vendor.resolve("$name-$version/.cargo-checksum.json"), """{"files": {}, "package": null}""")
        }
        crate("words", "1.1.0", "")
        crate("greet", "1.0.0", "words = \"1.1\"")
        val home = dir.resolve("cargo")
        // A Cargo config that replaces crates.io with the vendor directory, so no registry is
        // contacted.
        write(home.resolve("config.toml"), "[source.crates-io]\nreplace-with = \"vendored\"\n\n[source.vendored]\ndirectory = \"$vendor\"")
        // Finds cargo on the PATH or in ~/.cargo/bin; the tree takes the directory two levels
        // above the binary.
        val cargo = (System.getenv("PATH").split(':') + "${System.getProperty("user.home")}/.cargo/bin").map { Path.of(it, "cargo") }
            .first { Files.isExecutable(it) }
        assertEquals(listOf("Words 1.1.0 NEW {}", "Greet 1.0.0 NEW {Words=1.1.0}"), plan(CrateTree(cargo.parent.parent, home), "greet@1.0.0").rows())
    }

    @Test
    fun `a toolchain plans a version, continuing the package that holds it`() {
        // A toolchain takes a bare version; nodejs plans as a package named Node.
        assertEquals(listOf("Node 24.21.0 NEW {}"), plan(ToolchainTree("nodejs"), "24.21.0").rows())
        stand.publish("Go", "1.26.0", write(dir.resolve("go.tar.gz"), ""))
        // Go 1.26.0 is already published, so it is RELEASED, and 1.27.1 continues the same package
        // as NEW_VERSION.
        assertEquals(listOf("Go 1.26.0 RELEASED {}"), plan(ToolchainTree("go"), "1.26.0").rows())
        assertEquals(listOf("Go 1.27.1 NEW_VERSION {}"), plan(ToolchainTree("go"), "1.27.1").rows())
        assertEquals("plinto imports no toolchain 'cobol'", assertThrows<BuildFailure> { plan(ToolchainTree("cobol"), "1.0") }.message)
        // A version that is not numeric is refused with an example of the expected form.
        assertEquals("'latest' is not a version of Go, such as 1.27.1", assertThrows<BuildFailure> { plan(ToolchainTree("go"), "latest") }.message)
    }
}
