/*
 * Tests Migration, which maps a raw Maven, Go or Rust dependency to the package the version group
 * imported from the same origin. When the group has no such package, it gives instead the plinto
 * import command that would bring it in. Three packages are published with origins and pinned in
 * group main, and each case parses one entry and checks the result.
 */
package build.plinto.engine

import build.plinto.config.Dependency
import build.plinto.config.Position
import build.plinto.engine.imports.Migrated
import build.plinto.engine.imports.Migration
import build.plinto.repository.api.PackageMetadata
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.VersionGroup
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MigrationTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `dependencies the group imported map to their packages, others to the import command`() = StandIns(dir).use { stand ->
        fun imported(name: String, version: String, kind: String, id: String) =
            stand.publish(name, version, metadata = PackageMetadata(name, version, origin = PackageOrigin(kind, id)))
        imported("slf4j-api", "2.0.16", "maven", "org.slf4j:slf4j-api")
        imported("errors", "v0.9.1", "go", "github.com/pkg/errors")
        imported("serde-json", "1.0.100", "crate", "serde_json")
        val group = VersionGroup("main", mapOf("slf4j-api" to listOf("2.0.16"), "errors" to listOf("v0.9.1"), "serde-json" to listOf("1.0.100")))
        val migration = Migration(RepositoryAccess.client(stand.url, stand.settings, stand.logger, null), group)
        fun of(key: String, value: String) = migration.of(Dependency.parse(key, value, Position(1, 1)))

        // The group's version wins over the one asked for: 2.0.9 maps to the pinned 2.0.16.
        assertEquals(Migrated.Package("slf4j-api", "2.0.16"), of("Maven-org.slf4j:slf4j-api", "2.0.9"))
        assertEquals(Migrated.Package("errors", "v0.9.1"), of("Go-github.com/pkg/errors", "v0.9.0"))
        // Rust-serde-json matches the crate id serde_json, so a hyphen and an underscore count as
        // the same here.
        assertEquals(Migrated.Package("serde-json", "1.0.100"), of("Rust-serde-json", "1.0.50"))
        // At 0.9.0 the same crate is not mapped, and the text after the version becomes
        // --features.
        assertEquals(Migrated.NotImported("plinto import crate serde-json@0.9.0 --version-group main --features std"), of("Rust-serde-json", "0.9.0 std"))
        assertEquals(Migrated.NotImported("plinto import maven com.example:tool:1.2 --version-group main"), of("Maven-com.example:tool", "1.2"))
        // A Go version without a leading v gets one in the command.
        assertEquals(Migrated.NotImported("plinto import go golang.org/x/text@v0.14.0 --version-group main"), of("Go-golang.org/x/text", "0.14.0"))
        // A plain package entry needs no migration and yields null.
        assertEquals(null, of("lib", "1.0"))
    }
}
