package build.plinto.engine.imports

import build.plinto.config.NpmVersions
import build.plinto.plugin.BuildFailure
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Plans a tree of npm packages out of npm's own lockfile. */
class NpmTree(
  private val node: Path,
  private val cache: Path,
  private val registry: String = REGISTRY,
  private val plainLine: (String) -> String? = { null },
) : ImportTree {
  override val kind = "npm"

  override fun naturalName(id: String) = ImportNames.npm(id)

  override fun collect(coordinates: String): List<ImportNode> {
    val (name, version) = coordinates(coordinates)
    // npm resolves in a scratch directory holding a manifest that asks only for this package
    val scratch = Files.createTempDirectory(Files.createDirectories(cache.resolve("imports")), "plan")
    try {
      scratch.resolve("package.json")
        .writeText(
          "{\"name\": \"" + SCRATCH + "\", \"private\": true, \"dependencies\": " +
            "{\"" + name + "\": \"" + version + "\"}}\n"
        )
      // Only the lockfile is written, with scripts off, so resolving never fetches package
      // contents or runs package code.
      npm(
        scratch, "could not resolve $coordinates",
        "install", "--package-lock-only", "--ignore-scripts", "--no-audit", "--no-fund",
      )
      return nodes(
        scratch.resolve("package-lock.json").readText(),
        name, version, nodeVersion(), plainLine, registry,
      )
    } finally {
      // The scratch directory is removed even when resolution or parsing throws.
      scratch.toFile().deleteRecursively()
    }
  }

  /** The Node version from a node-vVERSION-PLATFORM directory name, or null when the directory
   *  doesn't follow that layout. */
  private fun nodeVersion(): String? =
    Regex("node-v([0-9.]+)-").find(node.fileName.toString())?.groupValues?.get(1)

  /** Runs npm from this Node in [dir], isolated from the caller's npm configuration, and returns
   *  its output; a failed run throws [failure] with npm's error lines. */
  private fun npm(dir: Path, failure: String, vararg args: String): String {
    // On Windows the node executable sits at the top of the Node directory; elsewhere it is under
    // bin.
    val windows = System.getProperty("os.name").startsWith("Windows")
    val executable = if (windows) node.resolve("node.exe") else node.resolve("bin").resolve("node")
    val cli = listOf(node.resolve("lib/node_modules/npm/bin/npm-cli.js"),
      node.resolve("node_modules/npm/bin/npm-cli.js")).firstOrNull { Files.isRegularFile(it) }
      ?: throw BuildFailure("$node has no npm, which plans npm imports")
    // Empty user and global configs, so no npmrc of the caller applies
    val user = dir.resolve(".plinto-npmrc").also { it.writeText("") }
    val global = dir.resolve(".plinto-global-npmrc").also { it.writeText("") }
    val command = ProcessBuilder(listOf(executable.toString(), cli.toString()) + args)
      .directory(dir.toFile())
    // npm settings and Node options inherited from the caller's environment are dropped
    val environment = command.environment()
    // The npm_ prefix is checked without regard to case, so NPM_CONFIG_ variables are dropped too.
    environment.keys.removeIf {
      it.lowercase().startsWith("npm_") || it in setOf("NODE_OPTIONS", "NODE_PATH")
    }
    environment.putAll(mapOf(
      "npm_config_userconfig" to user.toString(),
      "npm_config_globalconfig" to global.toString(),
      "npm_config_cache" to cache.resolve("npm").toString(),
      "npm_config_registry" to registry,
      "npm_config_ignore_scripts" to "true",
      "npm_config_update_notifier" to "false",
      "npm_config_loglevel" to "error",
    ))
    // The PATH variable's name may differ in case, as on Windows
    val path = environment.keys.firstOrNull { it.equals("PATH", ignoreCase = true) } ?: "PATH"
    // The Node directory goes first in PATH so any node that npm starts is this one.
    environment[path] =
      listOfNotNull(executable.parent.toString(), environment[path]).joinToString(File.pathSeparator)
    val process = try {
      command.start()
    } catch (e: IOException) {
      throw BuildFailure("could not run Node from $node: ${e.message}")
    }
    // Both pipes drained at once, so neither fills up and blocks npm
    val errors = CompletableFuture.supplyAsync {
      process.errorStream.bufferedReader().readText()
    }
    val output = process.inputStream.bufferedReader().readText()
    if (process.waitFor() != 0) {
      // npm's own prefix and its pointer to a full log are stripped, so only the error text is
      // reported.
      val lines = errors.get().lines()
        .map { it.removePrefix("npm error ").trim() }
        .filter { it.isNotBlank() && !it.startsWith("A complete log") }
      throw BuildFailure(failure + ": " + lines.joinToString("\n"))
    }
    return output
  }

  /** One package entry of npm's lockfile. */
  data class Locked(
    val path: String,
    val name: String,
    val version: String,
    val asks: Map<String, Ask>,
    val os: List<String> = emptyList(),
    val cpu: List<String> = emptyList(),
    val libc: List<String> = emptyList(),
    /** The Node range from engines.node */
    val engine: String? = null,
    /** Whether npm marks it hasInstallScript */
    val installScript: Boolean = false,
    /** The deprecation message */
    val deprecated: String? = null,
  ) {
    /** The keys of [PLATFORMS] whose os, cpu and libc this package's lists allow. */
    val platforms: List<String>
      get() = PLATFORMS.filter { (_, platform) ->
        allows(os, platform.os) && allows(cpu, platform.cpu) &&
          (platform.libc == null || allows(libc, platform.libc))
      }.keys.toList()
  }

  data class NpmPlatform(val os: String, val cpu: String, val libc: String? = null)

  /** A package's range for one dependency, and whether it is optional or a peer. */
  data class Ask(val range: String, val optional: Boolean = false, val peer: Boolean = false)

  companion object {
    const val REGISTRY = "https://registry.npmjs.org"
    private const val SCRATCH = "plinto-import-scratch"

    val NAME = Regex("(@[a-z0-9~-][a-z0-9._~-]*/)?[a-z0-9~-][a-z0-9._~-]*")

    /** The platforms built for, with npm's os, cpu and libc for each. */
    val PLATFORMS = linkedMapOf(
      "mac-aarch64" to NpmPlatform("darwin", "arm64"),
      "mac-x64" to NpmPlatform("darwin", "x64"),
      "linux-aarch64" to NpmPlatform("linux", "arm64", libc = "glibc"),
      "linux-x64" to NpmPlatform("linux", "x64", libc = "glibc"),
      "windows-x64" to NpmPlatform("win32", "x64"),
    )

    /** Splits package@version, checking the name and that the version parses. */
    fun coordinates(coordinates: String): Pair<String, String> {
      // The last @ splits, so a scoped name's leading @ stays in the name; at > 0 rejects
      // coordinates with no version or with only a leading @.
      val at = coordinates.lastIndexOf('@')
      val name = if (at > 0) coordinates.substring(0, at) else ""
      val version = if (at > 0) coordinates.substring(at + 1) else ""
      if (NAME.matches(name) && NpmVersions.parse(version) != null) return name to version
      throw BuildFailure("'$coordinates' is not <package>@<version>, such as vite@8.3.2")
    }

    /** Whether a package's list admits a value. An empty list admits everything, a !value entry
     *  denies it, and otherwise it is admitted when there are no plain entries or it is one. */
    private fun allows(values: List<String>, value: String): Boolean {
      // An empty list places no limit, e.g. a package with no os entry runs on every os.
      if (values.isEmpty()) return true
      if ("!$value" in values) return false
      // A list of only !entries admits everything it doesn't deny, e.g. ["!win32"] admits darwin
      // and linux.
      val admitted = values.filter { !it.startsWith("!") }
      return admitted.isEmpty() || value in admitted
    }

    /** The package a name resolves to from the package asking, by node resolution: the
     *  nearest node_modules carrying it */
    private fun resolve(byPath: Map<String, Locked>, from: Locked, dependency: String): Locked? {
      var base = from.path
      while (true) {
        // Walks up the path one node_modules level at a time, as Node does: a/node_modules/b
        // asking for c tries a/node_modules/b/node_modules/c, then a/node_modules/c, then the
        // top-level node_modules/c.
        byPath["$base/node_modules/$dependency"]?.let { return it }
        val cut = base.lastIndexOf("/node_modules/")
        if (cut < 0) return byPath["node_modules/$dependency"]
        base = base.substring(0, cut)
      }
    }

    fun lockfile(text: String, registry: String = REGISTRY): List<Locked> {
      val lock = Json.parseToJsonElement(text).jsonObject
      val packages = lock["packages"] as? JsonObject
        ?: throw BuildFailure(
          "npm wrote no packages in its lockfile (lockfileVersion 2 or 3 has them)"
        )
      // The empty key is the scratch project itself, not a package.
      return packages.filterKeys { it.isNotEmpty() }.mapNotNull { (path, value) ->
        val entry = value.jsonObject
        // Bundled packages ship inside another tarball and are skipped; links, aliases and
        // packages from outside a registry can't be imported
        if ((entry["inBundle"] as? JsonPrimitive)?.booleanOrNull == true) return@mapNotNull null
        // The name is the last node_modules segment, keeping any scope, e.g. a/node_modules/@s/b
        // gives @s/b.
        val name = path.substringAfterLast("node_modules/")
        if ((entry["link"] as? JsonPrimitive)?.booleanOrNull == true)
          throw BuildFailure("$name is a link to a folder, which can't be imported")
        entry.string("name")?.let {
          if (it != name) throw BuildFailure(
            "$name is an alias of $it, which can't be " +
              "imported: import $it")
        }
        entry.string("resolved")?.let {
          if (!it.startsWith(registry.trimEnd('/') + "/")) throw BuildFailure(
            "$name comes from $it, which can't be imported: " +
              "only registry packages can")
        }
        val version = entry.string("version")
          ?: throw BuildFailure("npm's lockfile has no version of $name")
        val optional = (entry["peerDependenciesMeta"] as? JsonObject)
          ?.filter { (_, meta) -> (meta as? JsonObject)?.get("optional").isTrue() }
          ?.keys ?: emptySet()
        val asks = linkedMapOf<String, Ask>()
        // Order matters: an optional dependency overwrites a plain one of the same name, and a
        // peer is added only when neither already asks for it.
        entry.ranges("dependencies").forEach { (dependency, range) -> asks[dependency] = Ask(range) }
        entry.ranges("optionalDependencies")
          .forEach { (dependency, range) -> asks[dependency] = Ask(range, optional = true) }
        entry.ranges("peerDependencies").forEach { (dependency, range) ->
          asks.putIfAbsent(dependency, Ask(range, optional = dependency in optional, peer = true))
        }
        // What the package bundles ships in its own tarball, so it is no dependency to import.
        entry.strings("bundleDependencies").forEach { asks.remove(it) }
        Locked(
          path, name, version, asks,
          entry.strings("os"), entry.strings("cpu"), entry.strings("libc"),
          (entry["engines"] as? JsonObject)?.get("node").string(),
          entry["hasInstallScript"].isTrue(), entry.string("deprecated"),
        )
      }
    }

    /** npm's tree for one coordinate, as import nodes: one per package name and line. */
    fun nodes(
      lockfile: String, name: String, version: String, nodeVersion: String?,
      plainLine: (String) -> String? = { null },
      registry: String = REGISTRY,
    ): List<ImportNode> {
      val locked = lockfile(lockfile, registry)
      val byPath = locked.associateBy { it.path }
      // The root must be the top-level install of exactly the asked version; a copy of the same
      // name nested elsewhere doesn't count.
      val root = locked.firstOrNull { it.path == "node_modules/$name" && it.version == version }
        ?: throw BuildFailure("npm resolved no $name $version")
      // The direct edges of each package, leaving out optional peers and packages that run on
      // none of the platforms; a missing dependency fails unless it is optional
      val needs = locked.associate { consumer ->
        consumer.path to consumer.asks.filterValues { !(it.peer && it.optional) }
          .mapNotNull { (dependency, ask) ->
            val found = resolve(byPath, consumer, dependency)
            // A dependency that runs on none of the platforms is dropped even when it isn't
            // optional; only a dependency absent from the lockfile fails, and only when it is not
            // optional.
            if (found != null && found.platforms.isNotEmpty()) {
              Triple(dependency, ask, found)
            } else {
              if (found == null && !ask.optional) throw BuildFailure(
                "npm's lockfile has no $dependency for ${consumer.name} ${consumer.version}")
              null
            }
          }
      }
      val order = linkedSetOf<Locked>()
      val visiting = linkedSetOf<String>()

      // Dependencies come before the packages that need them
      fun visit(pkg: Locked) {
        // Marking the path as visiting before recursing ends a dependency cycle: a package met
        // again while its own dependencies are still being visited returns at once, so the walk
        // always terminates.
        if (pkg in order || !visiting.add(pkg.path)) return
        needs.getValue(pkg.path).forEach { (_, _, to) -> visit(to) }
        order.add(pkg)
      }
      visit(root)
      val asked = order.flatMap { consumer ->
        needs.getValue(consumer.path).map { (_, ask, to) -> to to ask.range }
      }.groupBy({ it.first.name to it.first.version }, { it.second })
      // Each name and line gets one version: the newest that satisfies every range asked of it
      val chosen = mutableMapOf<Pair<String, String>, String>()
      // Packages are grouped by name and line, so versions of one line share a single pick while
      // different lines of a name stay apart, e.g. 1.2.0 and 1.4.1 form one group and 2.0.0
      // another.
      for ((by, versions) in order.groupBy { it.name to NpmVersions.parse(it.version)!!.line }) {
        val newest = versions.map { it.version }.distinct()
          .sortedByDescending { NpmVersions.parse(it)!! }
        // The ranges of every version in the group are pooled, since whichever version is picked
        // replaces all of them.
        val ranges = newest.flatMap { asked[by.first to it] ?: emptyList() }
        // Candidates run newest first, so the first that satisfies every pooled range is the
        // newest acceptable one; with 1.4.1 and 1.2.0 asked as ^1.2.0 and ~1.2.0, 1.4.1 fails
        // ~1.2.0 and 1.2.0 is chosen.
        val one = newest.firstOrNull { value ->
          ranges.all { NpmVersions.satisfies(value, it) }
        } ?: throw BuildFailure(
          "a version group holds one version of a " +
            "package's line, and this needs " +
            newest.joinToString(" and ") + " of " + by.first + ": " +
            newest.joinToString("; ") { version ->
              order.filter { pkg -> needs.getValue(pkg.path).any { (_, _, to) ->
                to.name == by.first && to.version == version
              } }.joinToString { "${it.name} ${it.version}" } + " needs $version"
            }
        )
        // Each version of the group maps to the one chosen, so later lookups by a package's own
        // locked version yield the chosen one.
        newest.forEach { chosen[by.first to it] = one }
      }
      // Lines are taken from chosen versions, so a line that lost every member to another pick
      // gives no id.
      val lines = order.groupBy { it.name }
        .mapValues { (_, group) ->
          group.map { NpmVersions.parse(chosen.getValue(it.name to it.version))!!.line }
            .distinct()
        }
      // One node per chosen name and line
      val nodes = linkedMapOf<String, ImportNode>()
      for (consumer in order) {
        val version = chosen.getValue(consumer.name to consumer.version)
        val id = nodeId(lines, plainLine, consumer.name, version)
        // Several locked copies can collapse to one chosen name and line, so only the first copy
        // of the chosen version, in dependency order, makes the node.
        if (id in nodes || consumer.version != version) continue
        val dependencies = needs.getValue(consumer.path).map { (_, ask, to) ->
          val line = chosen.getValue(to.name to to.version)
          Triple(nodeId(lines, plainLine, to.name, line), line, ask.range)
        }.distinctBy { it.first }
        nodes[id] = ImportNode(
          id, version,
          dependencies.map { it.first to it.second },
          dependencies.associate { it.first to it.third },
          buildWarnings(consumer, nodeVersion),
        )
      }
      return nodes.values.toList()
    }

    /** Pads a line to a full version, such as 1 to 1.0.0 */
    private fun fullVersion(line: String): String =
      (line.split(".") + listOf("0", "0")).take(3).joinToString(".")

    /**
     * An engine check is skipped when the Node version is unknown or the engine value isn't a
     * range.
     */
    private fun buildWarnings(pkg: Locked, nodeVersion: String?) = listOfNotNull(
      if (pkg.installScript) "has an install script, which never runs" else null,
      pkg.deprecated?.let { "is deprecated: $it" },
      pkg.engine?.takeIf { nodeVersion != null && NpmVersions.isRange(it) &&
          !NpmVersions.satisfies(nodeVersion, it) }
        ?.let { "asks for Node $it, and the group's Node is $nodeVersion" },
      pkg.platforms.takeIf { it.size < PLATFORMS.size }?.let { "runs on ${it.joinToString()} only" },
    )

    /** Whether the element is the JSON boolean true */
    private fun JsonElement?.isTrue() = (this as? JsonPrimitive)?.booleanOrNull == true

    private fun JsonElement?.string(): String? = (this as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.strings(key: String) =
      (get(key) as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

    private fun JsonObject.string(key: String) = get(key).string()

    /**
     * A range that isn't a JSON string becomes empty rather than dropping the dependency.
     */
    private fun JsonObject.ranges(key: String) =
      (get(key) as? JsonObject)?.mapValues { it.value.string() ?: "" } ?: emptyMap()

    // The plain line, named by plainLine or else the highest line of the name, gets the bare
    // name as its id; other lines get name@line.
    private fun nodeId(
      lines: Map<String, List<String>>,
      plainLine: (String) -> String?,
      name: String,
      version: String,
    ): String {
      val line = NpmVersions.parse(version)!!.line
      val group = lines.getValue(name)
      // Padding the line to a full version lets lines be compared as versions, so the highest line
      // wins when plainLine names none; e.g. lines 1 and 2 compare as 1.0.0 and 2.0.0.
      val plain = plainLine(name) ?: group.maxBy { NpmVersions.parse(fullVersion(it))!! }
      return if (line == plain) name else "$name@$line"
    }
  }
}
