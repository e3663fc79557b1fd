/*
 * Checks that workspace and project files load into their typed configs, that the parser reads
 * back values written through ConfEdits.format, that malformed text fails with a line:column
 * position and a reason, and that package and npm versions compare as the configs use them. Each
 * test either writes text into the temporary folder and loads it, or parses text directly, then
 * compares the result field by field.
 */
package build.plinto.config

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ConfTest {
    /**
     * With JUnit's default per-method lifecycle, each test gets a new empty folder here, so one
     * test's files never reach another.
     */
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a project and its workspace load with every key`() {
        // The file mixes a comment line, a bare name and a quoted path in one list, and leaves out
        // the dependencies key.
        dir.writeFile(
            "plinto-workspace.conf",
            """
            # the workspace
            version-group = main
            revision = 42
            organization = acme
            projects = [app, "libs/lib"]
            released = [tool]
            """,
        )
        val ws = WorkspaceConfig.load(dir)
        // Project folders are resolved against the workspace folder and normalized, revision 42 is
        // read from text with toLongOrNull, and the absent dependencies key falls back to the
        // folder named dependencies.
        assertEquals(WorkspaceConfig(dir, dir.resolve("plinto-workspace.conf"), "main", 42, "acme",
            listOf(dir.resolve("app"), dir.resolve("libs/lib")), listOf("tool"), dir.resolve("dependencies")), ws)

        val app = Files.createDirectories(dir.resolve("app"))
        // ProjectConfig itself never reads main-class; it survives only in raw. The origin section
        // spans two lines, and the Maven-, Go- and Rust- prefixed keys come back as other
        // Dependency kinds than the plain names.
        app.writeFile(
            "plinto.conf",
            """
            name = app
            version = 1.2
            build = java-service
            packager = archive
            main-class = app.Main  # read by the build system
            origin: { kind = maven
              id = "org.example:app" }
            dependencies: {
              lib = 1.0
              Maven-org.slf4j:slf4j-api = 2.0.16
              Go-github.com/pkg/errors = v0.9.1
              Rust-serde = "1.0.200 derive no-default-features"
            }
            test-dependencies: {
              junit = 5
            }
            build-dependencies: { java = 1.0 }
            dependency-resolution: {
              json = 2.1
            }
            """,
        )
        val project = ProjectConfig.load(app)
        assertEquals(listOf("app", "archive", "1.2", "java-service", "app.Main", Origin("maven", "org.example:app")),
            listOf(project.name, project.packager, project.version, project.build, project.raw.string("main-class"), project.origin))
        // Destructuring into four values needs the dependencies in file order.
        val (lib, maven, go, rust) = project.dependencies
        assertEquals(Dependency.Package("lib", "1.0", Position(9, 3)), lib)
        assertEquals("org.slf4j:slf4j-api:2.0.16", (maven as Dependency.Maven).coordinates)
        assertEquals(listOf("Go", "github.com/pkg/errors", "v0.9.1"), (go as Dependency.Module).let { listOf(it.ecosystem, it.path, it.version) })
        // The quoted value splits into version 1.0.200, the feature derive, and
        // no-default-features, which turns defaultFeatures off.
        assertEquals(listOf("Rust", "serde", "1.0.200", listOf("derive"), false),
            (rust as Dependency.Module).let { listOf(it.ecosystem, it.path, it.version, it.features, it.defaultFeatures) })
        assertEquals(listOf("junit"), project.testDependencies.map { (it as Dependency.Package).name })
        assertEquals(listOf("java"), project.buildDependencies.map { (it as Dependency.Package).name })
        assertEquals(listOf("json 2.1"), project.dependencyResolution.map { "${it.name} ${it.version}" })
    }

    @Test
    fun `an access-key file parses back, its organizations included`() {
        // The second organization holds quotes, a comma and a backslash, so reading it back checks
        // that format escapes each of them.
        val written = """
            # plinto access key, made by `plinto login` from your SSH key.
            user = some.one
            ssh-key = SHA256:abc+/x
            expires = 2026-12-12T10:00:00Z
            key = plinto1.some.one.20261212T100000Z.SHA256:abc+/x.sig-1

            organizations = [${ConfEdits.format("acme")}, ${ConfEdits.format("say \"hi\", \\ then")}]
        """.trimIndent()
        val parsed = Conf.parse(written)
        // A bare value holding dots, colons, a plus and a slash still reads as one string.
        assertEquals("plinto1.some.one.20261212T100000Z.SHA256:abc+/x.sig-1", parsed.string("key"))
        assertEquals(listOf("acme", "say \"hi\", \\ then"), parsed.list("organizations")!!.items.map { (it as ConfString).value })
        assertEquals(ConfObject(emptyList()), Conf.parse("{}"))
    }

    @Test
    fun `malformed files fail at their position`() {
        // Formats a failure as position and reason, so each check below pins both in one string.
        fun failure(text: String) = assertThrows<ConfException> { Conf.parse(text) }.let { "${it.position}: ${it.reason}" }
        assertEquals("2:4: this section is not closed with }", failure("a = 1\nb: {\n  c = 2\n"))
        assertEquals("1:5: this string is not closed with \"", failure("a = \"open\nb = 2"))
        assertEquals("3:3: a needs a value: a = value", failure("x = 1\n\n  a\n"))
        // Column 10 is the quote that opens the second item, where a comma was needed.
        assertEquals("1:10: list items are separated by commas", failure("a = [\"b\" \"c\"]"))
        assertEquals("1:1: } closes no section", failure("}"))
        dir.writeFile("plinto.conf", "name = x\nbuild = java-lib\n")
        // required falls back to Position(1, 1) for a missing top-level key, as no entry exists to
        // point at.
        assertEquals("1:1: version is missing", assertThrows<ConfException> { ProjectConfig.load(dir) }.let { "${it.position}: ${it.reason}" })
        dir.writeFile("plinto.conf", "name = x\nversion = 1\nbuild = b\ndependencies: {\n  Maven-g:a:1 = 2\n}\n")
        assertEquals("5:3", assertThrows<ConfException> { ProjectConfig.load(dir) }.position.toString())
    }

    @Test
    fun `packages match their release builds and accept versions they start`() {
        // A Package dependency matches its version with or without a trailing -build, and accepts
        // longer versions only past a dot, so 1.2.7-1 but not 1.20-1.
        val lib = Dependency.parse("lib", "1.2", Position(1, 1)) as Dependency.Package
        assertTrue(lib.matches("1.2") && lib.matches("1.2-3"))
        assertFalse(lib.matches("1.2.7-1") || lib.accepts("1.20-1"))
        assertTrue(lib.accepts("1.2.7-1"))
    }

    @Test
    fun `npm versions keep to their caret line`() {
        // Each line follows NpmVersion.line: 2.1.0 has major 2, 0.3.1 falls to 0.3, and 0.0.4
        // keeps all three parts.
        assertEquals(listOf("2", "0.3", "0.0.4"), listOf("2.1.0", "0.3.1", "0.0.4").map { NpmVersions.parse(it)!!.line })
        // Parts compare as numbers, so 10 outranks 9 where text order would not.
        assertTrue(NpmVersions.parse("1.10.0")!! > NpmVersions.parse("1.9.0")!!)
        assertNull(NpmVersions.parse("one"))
        // Under npm's rules ^1.2.0 allows anything below 2.0.0, while ~1.2.0 stops below 1.3.0.
        assertTrue(NpmVersions.satisfies("1.4.1", "^1.2.0") && !NpmVersions.satisfies("1.4.1", "~1.2.0"))
        assertTrue(NpmVersions.isRange(">=18 || ^16.14") && !NpmVersions.isRange("some words"))
    }

    /**
     * trimIndent strips the common indentation of the raw strings, so positions in the tests count
     * from column 1.
     */
    private fun Path.writeFile(name: String, text: String) = resolve(name).writeText(text.trimIndent())
}
