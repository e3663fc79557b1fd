package build.plinto.engine.imports

import build.plinto.plugin.BuildFailure
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.io.path.isRegularFile
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The Go side of the import engine: resolves a module with the Go toolchain in a scratch
 * module and reads the dependency graph it selected from `go list -m` and the modules' go.mod
 * files.
 */
class GoTree(
  private val goroot: Path,
  private val cache: Path,
  private val proxy: String = "https://proxy.golang.org",
  private val sumdb: String = "sum.golang.org",
) : ImportTree {
  override val kind = "go"

  private val language: String by lazy {
    val version = (goroot.resolve("VERSION").takeIf { it.isRegularFile() }
      ?.readLines()?.firstOrNull()?.removePrefix("go")
      ?: throw BuildFailure("$goroot is not a Go toolchain: it has no VERSION file"))
    // Keeps major.minor for the go line, so "go1.22.3" becomes "1.22".
    version.split('.').take(2).joinToString(".")
  }

  override fun naturalName(id: String): String = ImportNames.goModule(id)

  override fun collect(coordinates: String): List<ImportNode> {
    val module = coordinates.substringBefore('@')
    // Without an '@' the version is empty, which VERSION rejects.
    val version = coordinates.substringAfter('@', "")
    if (!(MODULE.matches(module) && VERSION.matches(version))) {
      throw BuildFailure("'$coordinates' is not <module path>@<version>")
    }
    // A scratch module under the cache's imports directory, removed again afterwards.
    val scratch = Files.createTempDirectory(Files.createDirectories(cache.resolve("imports")), "plan")
    try {
      // The go.mod gives the commands below a module whose graph they work on; its `go` line
      // is the toolchain's language version.
      scratch.resolve("go.mod").writeText("module plinto.import/scratch\n\ngo $language\n")

      // Resolves the requested module and its dependency graph into the scratch module.
      go(scratch, "could not resolve $coordinates", "get", "$module@$version")

      // Every module in the build list except the main one; modules whose go.mod is not on
      // disk are listed again by exact version.
      val listed = list(scratch, coordinates, "all")
      val graphs = listed.filterValues { it.goMod == null }
        .let { missing -> if (missing.isEmpty()) emptyMap() else list(
          scratch, coordinates, *missing.map { (path, l) -> "$path@${l.version}" }.toTypedArray()
        )
        }.let { listed + it }

      val selected = graphs.mapValues { it.value.version }
      // A module's own path and paths outside the build list are dropped, and repeated requires
      // are kept once, so each edge names a selected version.
      val requires = graphs.mapValues { (path, l) ->
        (l.goMod?.let { requires(it.readText()) } ?: emptyList())
          .filter { it != path && it in selected }.distinct()
      }

      // Checked before the walk because getValue on the root would otherwise throw a bare
      // exception.
      if (module !in selected) throw BuildFailure("go get $coordinates selected no $module")
      // Dependencies first; a module already being visited is skipped, so cycles end.
      val order = LinkedHashSet<String>()
      val visiting = mutableSetOf<String>()
      fun visit(path: String) {
        // A path still being visited closes a cycle and returns at once; with A requiring B and B
        // requiring A, B is added without waiting for A.
        if (path in order || !visiting.add(path)) return
        requires.getValue(path).forEach(::visit)
        order.add(path)
      }
      visit(module)

      // The list puts dependencies before what requires them, and the requested module is last.
      return order.map { path ->
        ImportNode(path, selected.getValue(path), requires.getValue(path).map { it to selected.getValue(it) })
      }
    } finally {
      // Runs on success and on every failure, so no scratch module is left in the cache.
      scratch.toFile().deleteRecursively()
    }
  }

  /** One row of `go list -m`: the selected version and the module's go.mod file, if on disk. */
  private class Listed(val version: String, val goMod: Path?)

  private fun list(scratch: Path, coordinates: String, vararg modules: String): Map<String, Listed> =
    go(
      scratch, "could not list the modules of $coordinates",
      "list", "-m", "-f", "{{.Path}}\t{{.Version}}\t{{.GoMod}}\t{{.Main}}", *modules,
    ).lines().filter(String::isNotBlank).map { it.split('\t') }
      .filter { it.size == 4 && it[3] != "true" }
      .associate { (path, version, goMod, _) ->
        path to Listed(version, goMod.takeIf(String::isNotEmpty)?.let(Path::of)?.takeIf(Path::isRegularFile))
      }

  private fun go(dir: Path, failure: String, vararg args: String): String {
    val builder = ProcessBuilder(listOf(goroot.resolve("bin").resolve(GO).toString()) + args)
      .directory(dir.toFile())
    // Not the developer's Go configuration: every GO* variable and CGO_ENABLED is dropped and
    // the settings below take their place.
    builder.environment().apply {
      // Removing through the key view also removes the variables from the child's environment.
      keys.removeIf { it.startsWith("GO") || it == "CGO_ENABLED" }
      putAll(
        mapOf(
          "GOROOT" to goroot.toString(),
          // Never switches to another toolchain.
          "GOTOOLCHAIN" to "local",
          "GOENV" to "off",
          "GOFLAGS" to "-modcacherw",
          "GOPROXY" to proxy,
          "GOSUMDB" to sumdb,
          "GOMODCACHE" to cache.resolve("mod").toString(),
          "GOPATH" to cache.resolve("path").toString(),
          "GOCACHE" to cache.resolve("build").toString(),
        )
      )
    }
    val proc = try {
      builder.start()
    } catch (error: IOException) {
      throw BuildFailure("could not run Go from $goroot: ${error.message}")
    }
    // Drained beside stdout so a full stderr pipe cannot block the process before it exits.
    val errors = CompletableFuture.supplyAsync { proc.errorStream.bufferedReader().readText() }
    val output = proc.inputStream.bufferedReader().readText()
    // Both streams are at end of file here, so waitFor only reaps the exit code.
    if (proc.waitFor() != 0) {
      // Stderr is read in full only on failure, and blank lines are dropped from the message.
      val detail = errors.get().trim().lines().filter(String::isNotBlank).joinToString("\n")
      throw BuildFailure("$failure: $detail")
    }
    return output
  }

  companion object {
    // The go binary's file name on this operating system.
    private val GO = if (System.getProperty("os.name").startsWith("Windows")) "go.exe" else "go"
    /**
     * Checks characters only; a path that passes can still be refused by go get.
     */
    private val MODULE = Regex("[A-Za-z0-9][A-Za-z0-9._~/-]*")
    private val VERSION = Regex("v[0-9]+\\.[0-9]+\\.[0-9]+(-[0-9A-Za-z.-]+)?(\\+[0-9A-Za-z.-]+)?")

    /**
     * The module paths a go.mod requires, from single-line and block `require` directives.
     * Comments and versions are ignored.
     */
    fun requires(goMod: String): List<String> {
      val modules = mutableListOf<String>()
      var block = false
      goMod.lines().forEach { raw ->
        val code = raw.substringBefore("//").trim()
        when {
          // The block ends only at a line that is exactly ")" once comments are stripped.
          block && code == ")" -> block = false
          // Inside a block the first word of each line is the path; blank lines give an empty word
          // and are skipped.
          block -> code.split(Regex("\\s+")).firstOrNull()?.takeIf(String::isNotEmpty)?.let { modules.add(it.trim('"')) }
          Regex("require\\s*\\(").matches(code) -> block = true
          // Runs after the block-opening check, so "require (" never lands here; the path is the
          // first word after the keyword, with quotes removed.
          code.startsWith("require ") -> modules.add(code.removePrefix("require").trim().split(Regex("\\s+")).first().trim('"'))
        }
      }
      return modules
    }
  }
}
