/*
 * Tests two dependency checks. DependencyConflicts turns the versions asked of a package into one
 * tree per package plus a dependency-resolution block to paste into plinto.conf. OnlyPackages
 * refuses entries fetched from outside plinto's packages and reports the position of the first.
 * Conflicts are given as package, then full version, then the asks, each with its path from the
 * project down to the package that asks.
 */
package build.plinto.engine

import build.plinto.config.ConfException
import build.plinto.config.ProjectConfig
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DependencyRulesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A path such as "app, a 1.0" splits into the chain app → a 1.0; the full version is the asked
     * version plus -1.
     */
    private fun ask(path: String, version: String) =
        PackageResolver.Ask(path.split(", "), version, "$version-1")

    @Test
    fun `conflicts show who asks for each version and what to pick`() {
        // json is asked for at 1.0 through a and at 2.0 through b: one package in conflict.
        val one = mapOf("json" to mapOf(
            "1.0-1" to listOf(ask("app, a 1.0", "1.0")),
            "2.0-1" to listOf(ask("app, b 1.0", "2.0")),
        ))
        // With one package the heading names it, and the block suggests one version with the
        // others as a comment.
        assertEquals(
            """
            app uses json 1.0 and 2.0, but a project can use only one version of a package:
              app
              ├── a 1.0
              │   └── json 1.0
              └── b 1.0
                  └── json 2.0
            Pick one in app's plinto.conf (any version the group has):
              dependency-resolution: {
                json = 2.0   # or 1.0
              }
            """.trimIndent(),
            DependencyConflicts.message("app", one),
        )
        // app asks for log 3 itself and a asks for log 4, so a direct ask shows as a child of app
        // with nothing between.
        val several = one + ("log" to mapOf(
            "3-1" to listOf(ask("app", "3")),
            "4-1" to listOf(ask("app, a 1.0", "4")),
        ))
        // With several packages, each gets its own tree under a "name v1 and v2" line, and the
        // comments in the block are aligned.
        assertEquals(
            """
            app uses more than one version of 2 packages, but a project can use only one version of each:
            json 1.0 and 2.0:
              app
              ├── a 1.0
              │   └── json 1.0
              └── b 1.0
                  └── json 2.0
            log 3 and 4:
              app
              ├── log 3
              └── a 1.0
                  └── log 4
            Pick one of each in app's plinto.conf (any version the group has):
              dependency-resolution: {
                json = 2.0   # or 1.0
                log = 3      # or 4
              }
            """.trimIndent(),
            DependencyConflicts.message("app", several),
        )
    }

    @Test
    fun `raw Maven and module entries are refused at the first of them`() {
        fun check(dependencies: String): ConfException {
            dir.resolve("plinto.conf").writeText("name = app\nversion = 1\nbuild = java-lib\ndependencies: {\n$dependencies\n}\n")
            return assertThrows { OnlyPackages.check(ProjectConfig.load(dir)) }
        }
        val one = check("  lib = 1\n  Maven-org.slf4j:slf4j-api = 2.0.16")
        assertEquals("6:3", one.position.toString())
        assertEquals(
            "Maven-org.slf4j:slf4j-api is fetched from Maven Central, which builds no longer do: depend on the package " +
                "the version group imported it as (plinto migrate rewrites it), or import it (plinto import maven org.slf4j:slf4j-api:2.0.16)",
            one.reason,
        )
        // With two refused entries the position is the first one's, and the reason lists each
        // entry with its own position, source and import command.
        val several = check("  Go-github.com/pkg/errors = v0.9.1\n  Rust-serde = 1.0.200")
        assertEquals("5:3", several.position.toString())
        assertEquals(
            """
            2 entries are fetched from outside plinto's packages, which builds no longer do:
              Go-github.com/pkg/errors (5:3): the Go proxy; depend on the package the version group imported it as (plinto migrate rewrites it), or import it (plinto import go github.com/pkg/errors@v0.9.1)
              Rust-serde (6:3): crates.io; depend on the package the version group imported it as (plinto migrate rewrites it), or import it (plinto import crate serde@1.0.200)
            """.trimIndent(),
            several.reason,
        )
    }
}
