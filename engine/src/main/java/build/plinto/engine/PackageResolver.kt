package build.plinto.engine

import build.plinto.config.ConfException
import build.plinto.config.Dependency
import build.plinto.config.NpmVersions
import build.plinto.config.Position
import build.plinto.engine.imports.CrateVersion
import build.plinto.engine.imports.GoVersion
import build.plinto.plugin.BuildFailure
import build.plinto.plugin.ResolvedPackage
import build.plinto.repository.api.FileType
import build.plinto.repository.api.PackageMetadata
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.Platform
import build.plinto.repository.api.ReleaseVersions
import build.plinto.repository.api.RepositoryApi
import build.plinto.repository.api.VersionGroup
import org.eclipse.aether.util.version.GenericVersionScheme
import java.nio.file.Path
import build.plinto.plugin.ResolvedArtifact

/** "group:artifact" for a coordinate, e.g. "org.sqlite:sqlite-jdbc". */
val ResolvedArtifact.module: String get() = "$group:$artifact"

/**
 * Resolves a build's packages against a version group: walks the dependency graph from the declared roots, picks each
 * package's version from [pins] or the [group], settles conflicts among asks by dependency-resolution where
 * [resolve] is given resolution entries, and downloads the picked releases' files for [platform].
 *
 * [pins] makes one version of a package the only version considered, overriding the group's versions. With [exact],
 * a package without a pin fails instead of being selected. With [mavenRedirect], Maven coordinates that a group
 * package imports resolve to that package.
 */
class PackageResolver(
    private val client: RepositoryClient,
    private val group: VersionGroup,
    private val pins: Map<String, String> = emptyMap(),
    private val platform: Platform = Platform.current(),
    private val mavenRedirect: Boolean = false,
    private val prefixesUntilPointers: Boolean = false,
    private val exact: Boolean = false,
) {
    private val downloaded = mutableMapOf<String, ResolvedPackage>()
    /**
     * Built on first use and kept for the resolver's life; releases that fail to load are skipped,
     * and when two packages import the same coordinate the last one in iteration order wins.
     */
    private val mavenImports by lazy {
        group.packages.entries
            .flatMap { (name, versions) ->
                (pins[name]?.let(::listOf) ?: versions).mapNotNull { version ->
                    runCatching { client.released(name, version) }.getOrNull()
                        ?.origin?.takeIf { it.kind == "maven" }
                        ?.let { it.id to name }
                }
            }.toMap()
    }

    /** Of the given Maven coordinates, the group packages that import them, at each coordinate's version; empty
     * unless [mavenRedirect]. */
    fun imports(coordinates: List<String>): List<Dependency.Package> =
        if (!mavenRedirect) emptyList() else coordinates.mapNotNull { coordinate ->
            mavenImports[coordinate.substringBeforeLast(':')]
                ?.let { Dependency.Package(it, coordinate.substringAfterLast(':'), Position(0, 0)) }
        }.distinctBy { it.name }

    /** Walks the graph from [roots], [libraryRoots] and [imported], and settles conflicts among the packages that
     * [resolutions] names by forcing their choices; with [always], every resolution entry is forced from the start. */
    fun resolve(
        roots: List<Dependency.Package>,
        requiredBy: String,
        workspaceProjects: Set<String> = emptySet(),
        imported: List<Dependency.Package> = emptyList(),
        libraryRoots: List<LibraryPackage> = emptyList(),
        resolutions: List<Dependency.Package> = emptyList(),
        always: Boolean = false,
    ): PackageResolution {
        // Each start records the path that asks for it; library roots name the workspace projects they come through.
        val own = listOf(requiredBy)
        val start = roots.map { Pending(it, requiredBy, true, null, own) } +
            libraryRoots.map { root ->
                Pending(
                    root.dependency,
                    requiredBy,
                    true,
                    null,
                    own + root.through.map { "$it (workspace project)" }
                )
            } +
            imported.map { Pending(it, requiredBy, true, "maven", own) }
        val goals = resolutions.associateBy { it.name }
        val choices = linkedMapOf<String, Choice>()
        // A resolution entry and the version selected for it, memoised per name.
        fun choice(name: String): Choice = choices.getOrPut(name) {
            // Only called for names in goals, either from the conflict filter or from goals.keys,
            // so getValue can't miss.
            val entry = goals.getValue(name)
            // The selection uses a throwaway warning set, so warnings from selecting a resolution
            // entry are never reported.
            Choice(entry, select(entry, "$requiredBy's dependency-resolution", linkedSetOf()))
        }
        // With [always], every resolution entry is forced before the first walk.
        var forced = if (always) goals.keys.associateWith { choice(it) } else emptyMap()
        var rounds = 0
        // Each round re-walks the whole graph from the same starts with a new set of forced
        // choices; the loop ends only when a round's conflicts would force exactly the names
        // already forced, or throws once the round cap is passed.
        while (true) {
            val walk = Walk(workspaceProjects, forced).apply { run(start) }
            val conflicts = walk.conflicts()
            // Otherwise, the next round forces the conflicting packages that have a resolution entry.
            val next = if (always) forced else {
                conflicts.keys.filter { goals.containsKey(it) }.associateWith { choice(it) }
            }
            // A fixed point: forcing more names would not change the set, so any conflict left
            // among unforced names has no resolution entry and fails the build, while conflicts
            // among forced names are reported as settled.
            if (next.keys == forced.keys) {
                val failing = conflicts.filterKeys { it !in forced }
                if (failing.isNotEmpty()) throw BuildFailure(DependencyConflicts.message(requiredBy, failing))
                // For each forced package, one asked version per distinct release its asks landed
                // on, taken from the first ask in that group.
                return walk.resolution(conflicts.filterKeys { it in forced }.mapValues { (_, byRelease) -> byRelease.values.map { it.first().version } })
            }
            rounds++
            if (rounds > goals.size + 1) throw BuildFailure(
                "$requiredBy's dependency-resolution doesn't settle: picking versions of " +
                    "${goals.keys.sorted().joinToString()} keeps changing which of them are in conflict; pick " +
                    "versions that agree with each other"
            )
            forced = next
        }
    }

    /**
     * Whether [version] is taken by [dependency]: it matches, or, without a pin, the group's pointer for the
     * dependency targets a version on [version]'s line.
     */
    fun takes(dependency: Dependency.Package, version: String): Boolean {
        if (dependency.matches(version)) return true
        // A --pin overrides the group's pointers.
        if (dependency.name in pins) return false
        val target = group.pointer(dependency.name, dependency.version) ?: return false
        // Compares release lines when both sides have one, else the raw versions, so a pointer to
        // 1.4.2 takes 1.4.7 when both fall on line 1.4.
        return (ReleaseVersions.line(target) ?: target) == (ReleaseVersions.line(version) ?: version)
    }

    /** The dependency's version, when a group pointer (and no --pin) answers it. */
    private fun pointerLine(dependency: Dependency.Package): String? =
        dependency.version.takeIf { dependency.name !in pins && group.pointer(dependency.name, it) != null }

    /** Selects the version of an imported package ([kind] is its origin): the group must hold it at one release,
     * which has to meet the ecosystem's rule for the asked version; a group holding none falls back to [select]. */
    private fun selectImported(dependency: Dependency.Package, by: String, kind: String, warnings: MutableSet<String>): String {
        val name = dependency.name
        val versions = pins[name]?.let(::listOf) ?: group.versions(name)
        val releases = versions.groupBy { client.released(name, it).version }
        val held = releases.keys.toList()
        // Exactly one held release is required; no release falls back to ordinary selection, and
        // two or more fail since a group may hold an imported package at one release only.
        val answer = if (held.size < 2) held.singleOrNull() ?: return select(dependency, by, warnings) else {
            val what = when (kind) {
                "go" -> "a Go module"
                "npm" -> "an npm package"
                "crate" -> "a crate"
                else -> "a Maven artifact"
            }
            throw BuildFailure(
                "$by needs $name, $what, but version group ${group.name} pins $name ${held.joinToString(" and ")}; " +
                    "a group holds one version of an imported ${what.substringAfter(' ')}"
            )
        }
        when (kind) {
            // Go's minimal version selection needs at least the asked version.
            "go" -> if (GoVersion.compare(answer, dependency.version) < 0) throw BuildFailure(
                "$by needs $name ${dependency.version} or later, as Go's minimal version selection requires, " +
                    "but version group ${group.name} has $name $answer; import the newer version (plinto import go …) to move the group"
            )
            "crate" -> checkCrate(dependency, by, answer)
            "npm" -> checkNpm(dependency, by, answer)
            // A lower Maven version than asked is only a warning.
            "maven" -> if (VERSIONS.parseVersion(answer) < VERSIONS.parseVersion(dependency.version))
                warnings += "$by asks for $name ${dependency.version}, and version group ${group.name} has the lower $answer"
        }
        // Of the pinned versions on that release, prefer the one named like the release itself.
        val candidates = releases.getValue(answer)
        // Several pinned versions can land on the same release; the one spelled like the release
        // wins, otherwise the first in pin or group order.
        return candidates.firstOrNull { it == answer } ?: candidates.first()
    }

    /** A held crate must be compatible with the asked version and not below it. */
    private fun checkCrate(dependency: Dependency.Package, by: String, pinned: String) {
        val name = dependency.name
        if (CrateVersion.compatibility(pinned) != CrateVersion.compatibility(dependency.version)) throw BuildFailure(
            "$by needs $name ${dependency.version}, which Cargo can't satisfy with version group ${group.name}'s " +
                "$name $pinned (a group holds one version of a crate); import a version of $by that works with $name $pinned"
        )
        if (CrateVersion.compare(pinned, dependency.version) < 0) throw BuildFailure(
            "$by needs $name ${dependency.version} or later, as Cargo requires, but version group ${group.name} has $name " +
                "$pinned; import the newer version (plinto import crate …) to move the group"
        )
    }

    /** A held npm package must be on the asked line and not below the asked version; unparsable versions pass. */
    private fun checkNpm(dependency: Dependency.Package, by: String, pinned: String) {
        val name = dependency.name
        val asked = NpmVersions.parse(dependency.version) ?: return
        val held = NpmVersions.parse(pinned) ?: return
        if (held.line != asked.line || held < asked) throw BuildFailure(
            "$by needs $name ${dependency.version} (or a later ${asked.line}.x), and version group ${group.name} has " +
                "$name $pinned; import a version of $by that works with $name $pinned (plinto import npm …)"
        )
    }

    /** The workspace projects that [dependency] reaches through proxy packages. */
    fun throughProxies(dependency: Dependency.Package, requiredBy: String, workspaceProjects: Set<String>): List<Dependency.Package> =
        mutableListOf<Dependency.Package>().also { found ->
            followProxy(linkedSetOf(), workspaceProjects, found, dependency, requiredBy)
        }

    /** The highest version of [name] that the pins or the group hold, or null when there is none. */
    fun pinned(name: String): String? = (pins[name]?.let(::listOf) ?: group.versions(name))
        .maxWithOrNull(Comparator { a, b -> VERSIONS.parseVersion(a).compareTo(VERSIONS.parseVersion(b)) })

    /** A release's files for [platform], or null when it has platform files and none of them are for [platform]. */
    fun forPlatform(name: String, version: String, platform: String): ResolvedPackage? {
        val metadata = client.released(name, version)
        // A release with no platform-specific files serves every platform; one with some but none
        // for this platform yields null rather than only its common files.
        if (metadata.files.any { it.platform != null } && metadata.files.none { it.platform == platform }) return null
        val files = metadata.files.filter { it.platform == null || it.platform == platform }
        return ResolvedPackage(
            metadata.name, metadata.version,
            files.filter { it.type == FileType.JAR }.map { client.file(metadata, it) },
            files.filter { it.type == FileType.ARCHIVE }.map { client.unpacked(metadata, it) },
        )
    }

    /** A published release's source bundle: null when the release never shipped one. */
    fun sources(name: String, version: String): Path? {
        val metadata = client.released(name, version)
        return metadata.files.firstOrNull { it.type == FileType.SOURCES }?.let { client.file(metadata, it) }
    }

    /** Picks one version for [dependency]: the pin when [exact]; otherwise the group's pointer (unless pinned), else
     * the single version of the pins or the group that matches. With [prefixesUntilPointers], versions matched only
     * by their start on a single release are taken with a warning. */
    private fun select(dependency: Dependency.Package, by: String, warnings: MutableSet<String>): String {
        val name = dependency.name
        // Reproducing a release takes only what it was built with.
        if (exact) return pins[name] ?: throw BuildFailure(
            "$by needs $name ${dependency.version}, which the release being reproduced wasn't built with: its builtWith names no $name"
        )
        val versions = pins[name]?.let(::listOf) ?: group.versions(name)
        when {
            versions.isEmpty() -> throw BuildFailure(
                if (name in group.packages) "$by needs $name ${dependency.version}, but version group ${group.name} lists $name " +
                    "without a release of it yet; a Build & release of the group publishes one"
                else "$by needs $name ${dependency.version}, but version group ${group.name} has no $name"
            )
            // A group pointer answers the declared version unless a --pin overrides it.
            name !in pins -> group.pointer(name, dependency.version)?.let { return it }
        }
        // An unambiguous match wins before any prefix handling; only several matches or none go on
        // to the warning or failure below.
        VersionSelection.matching(dependency, versions).singleOrNull()?.let { return it }
        val source = if (name in pins) "--pin sets" else "version group ${group.name} pins"
        val contenders = versions.filter(dependency::accepts)
        val current = contenders.map { client.released(name, it).version }.distinct()
        val fix =
            "point $name ${dependency.version} at ${current.joinToString(" or ")} in version group ${group.name} (versiongroups-ui), or declare the exact version"
        // Matches on a single release are taken with a warning while prefixes still count.
        if (prefixesUntilPointers && current.size == 1) {
            warnings += "$by needs $name ${dependency.version}, which matches $name ${current.single()} only by its start; " +
                "it won't once versions are static: $fix"
            // Several contenders on one release prefer the version named like the release, else
            // the highest by repository order.
            return contenders.firstOrNull { it == current.single() } ?: contenders.maxWith(RepositoryApi.VERSION_ORDER)
        }
        val names = if (current.isEmpty()) "" else
            "; $name ${dependency.version} names only $name ${dependency.version} and its builds, so $fix"
        throw BuildFailure("$by needs $name ${dependency.version}, but $source $name ${versions.joinToString(" and ")}$names")
    }

    /** A release's files for this platform, downloaded once per release. */
    @Synchronized
    private fun download(metadata: PackageMetadata): ResolvedPackage {
        val id = metadata.name + " " + metadata.version
        // Synchronized together with the downloaded map so each release is downloaded at most
        // once, even across concurrent callers.
        downloaded[id]?.let { return it }
        val files = metadata.files.filter { it.platform == null || it.platform == platform.toString() }
        return ResolvedPackage(
            metadata.name, metadata.version,
            files.filter { it.type == FileType.JAR }.map { client.file(metadata, it) },
            files.filter { it.type == FileType.ARCHIVE }.map { client.unpacked(metadata, it) },
        ).also { downloaded[id] = it }
    }

    /** Follows a proxy's package dependencies transitively, collecting those that are workspace projects. */
    private fun followProxy(
        seen: MutableSet<String>,
        projects: Set<String>,
        found: MutableList<Dependency.Package>,
        proxy: Dependency.Package,
        by: String,
    ) {
        // Seen is keyed by name alone, so cycles and repeated proxies stop here regardless of
        // version.
        if (!seen.add(proxy.name)) return
        // A package that can't be selected is skipped.
        val version = runCatching { select(proxy, by, linkedSetOf()) }.getOrNull() ?: return
        val metadata = client.released(proxy.name, version)
        // Stops at a package with files of its own, unless it has an origin.
        if (metadata.files.isNotEmpty() && metadata.origin == null) return
        metadata.dependencies.forEach { (key, raw) ->
            when (val dependency = runCatching { Dependency.parse(key, raw, Position(0, 0)) }.getOrNull()) {
                is Dependency.Package ->
                    if (dependency.name in projects) found += dependency
                    else followProxy(seen, projects, found, dependency, "${metadata.name} ${metadata.version}")
                else -> Unit
            }
        }
    }

    /** One ask for a package: the path that asks, the asked version, and the version selected for it. */
    class Ask(val path: List<String>, val version: String, val pinned: String)

    /** A resolution entry and the version selected for it. */
    private class Choice(val entry: Dependency.Package, val pinned: String)

    private inner class Walk(private val projects: Set<String>, private val forced: Map<String, Choice>) {
        private val packages = mutableMapOf<String, PackageMetadata>()
        private val declared = mutableMapOf<String, String>()
        private val maven = linkedSetOf<String>()
        private val modules = linkedSetOf<Dependency.Module>()
        private val proxies = mutableMapOf<String, MutableList<String>>()
        private val dependencies = mutableMapOf<String, MutableList<Dependency>>()
        private val origins = mutableMapOf<String, PackageOrigin>()
        private val warnings = linkedSetOf<String>()
        // Per package name: the version picked for it, and the pointer line it rides.
        private val pinnedAt = mutableMapOf<String, String>()
        private val pointerLines = mutableMapOf<String, String>()
        private val asks = mutableMapOf<String, MutableList<Ask>>()
        // Per package name: the path of declarations that reached it.
        private val paths = mutableMapOf<String, List<String>>()
        // The release version that a package's selected version lands on, memoised.
        private val releases = mutableMapOf<Pair<String, String>, String>()

        private fun release(name: String, pinned: String): String =
            releases.getOrPut(name to pinned) {
                // Cached metadata is reused only when it was fetched for this exact selected
                // version; any other version asks the client which release it lands on.
                packages[name]?.takeIf { pinnedAt[name] == pinned }?.version
                    ?: client.released(name, pinned).version
            }

        fun run(start: List<Pending>) {
            val pending = ArrayDeque(start)
            while (pending.isNotEmpty()) {
                val (dependency, by, direct, soft, path) = pending.removeFirst()
                val name = dependency.name
                // Packages reached as imports of an ecosystem (maven, go, crate, npm) are selected
                // by the one-release-per-group rule and get no pointer line; any other soft kind
                // goes through plain select.
                val provided = soft != null && soft in IMPORTED
                val selected = when {
                    soft != null && soft in IMPORTED -> selectImported(dependency, by, soft, warnings)
                    else -> select(dependency, by, warnings)
                }
                // Every ask is recorded, also for packages already walked, so conflicts can be found.
                asks.getOrPut(name) { mutableListOf() }.add(Ask(path, dependency.version, selected))
                val goal = forced[name]
                // A name is walked only once per round; later asks are still recorded above for
                // conflict detection but never re-queue its dependencies.
                if (name in packages) {
                    // Already walked: an ask landing on the same release refreshes its pointer line and pin.
                    if (release(name, selected) == packages.getValue(name).version) {
                        if (goal == null && !provided)
                            pointerLine(dependency)?.let { pointerLines[name] = it }
                        // A version whose metadata has a target replaces the recorded pin, so the
                        // pin that resolution() reports follows the last such ask rather than the
                        // first.
                        if (client.metadata(name, selected).target != null) pinnedAt[name] = selected
                    }
                    continue
                }
                // A forced choice overrides the version this ask selected, so every walk of a
                // forced name lands on the resolution entry's release regardless of who asks
                // first.
                val pinned = goal?.pinned ?: selected
                // A forced choice takes its entry's pointer line; imported packages have none.
                val set = when {
                    goal != null -> pointerLine(goal.entry)
                    provided -> null
                    else -> pointerLine(dependency)
                }
                set?.let { pointerLines[name] = it }
                declared[name] = goal?.entry?.version ?: dependency.version
                pinnedAt[name] = pinned
                paths[name] = path + if (goal != null) "$name ${goal.entry.version} (dependency-resolution)" else "$name ${dependency.version}"
                val metadata = client.released(name, pinned)
                packages[name] = metadata
                metadata.origin?.let { origins[metadata.name] = it }
                // Warns when a release has files but none for this platform; npm packages and indirectly reached
                // toolchains are exempt.
                if (metadata.files.isNotEmpty() && metadata.files.all { it.platform != null && it.platform != platform.toString() }
                    && metadata.origin?.kind != "npm"
                    && (direct || metadata.origin?.kind != "toolchain")
                ) {
                    val platforms = metadata.files.mapNotNull { it.platform }
                    warnings += "${metadata.name} ${metadata.version} has nothing for $platform: its files are for " +
                        "${platforms.distinct().sorted().joinToString(" and ")}, so $by gets none of them"
                }
                // A release without files is a proxy: it records the Maven coordinates it depends on.
                if (metadata.files.isEmpty()) proxies[metadata.name] = mutableListOf()

                // The dependencies of a direct proxy count as direct too.
                val followed = direct && metadata.files.isEmpty()
                val own = dependencies.getOrPut(metadata.name) { mutableListOf() }
                val from = metadata.name + " " + metadata.version
                metadata.dependencies.forEach { (key, raw) ->
                    val dependency = try {
                        Dependency.parse(key, raw, Position(0, 0))
                    } catch (invalid: ConfException) {
                        throw BuildFailure("${metadata.name} ${metadata.version} has an invalid dependency: ${invalid.reason}")
                    }
                    own += dependency
                    when (dependency) {
                        is Dependency.Package -> if (dependency.name in projects) {
                            // Workspace projects aren't walked; a repository package without an origin may name
                            // one only as a followed dependency.
                            if (!followed && metadata.origin == null)
                                throw BuildFailure(
                                    "package ${metadata.name} ${metadata.version} depends on ${dependency.name}, " +
                                        "which is also a workspace project; mixing a repository package and a workspace project of the same name is not supported yet"
                                )
                        } else pending += Pending(dependency, from, followed, metadata.origin?.kind, paths.getValue(name))
                        // A coordinate that a group package imports is redirected to that package.
                        is Dependency.Maven -> {
                            // Redirection applies only when exactly one group package imports the
                            // coordinate and it isn't a workspace project; otherwise the
                            // coordinate stays a plain Maven dependency.
                            val served = imports(listOf(dependency.coordinates))
                                .singleOrNull()?.takeIf { it.name !in projects }
                            if (served != null) pending += Pending(served, from, followed, "maven", paths.getValue(name))
                            else maven += dependency.coordinates
                            // Coordinates are recorded on the proxy whether or not they were
                            // redirected; packages with files have no proxies entry, so this is a
                            // no-op for them.
                            proxies[metadata.name]?.plusAssign(dependency.coordinates)
                        }
                        is Dependency.Module -> modules += dependency
                    }
                }
            }
        }

        // Per package name, its asks grouped by the release they land on, where they land on more than one.
        fun conflicts(): Map<String, Map<String, List<Ask>>> =
            asks.mapValues { (name, requests) -> requests.groupBy { release(name, it.pinned) } }
                .filterValues { it.size > 1 }

        // Downloads the walked releases; [dependencyResolutions] holds the versions asked of each forced package.
        fun resolution(dependencyResolutions: Map<String, List<String>>): PackageResolution {
            val resolved = packages.values.map { download(it) }
            return PackageResolution(
                resolved,
                maven.toList(),
                proxies,
                declared,
                modules.toList(),
                dependencies,
                origins,
                warnings.toList(),
                pinnedAt.filter { (name, pinned) -> packages.getValue(name).version != pinned },
                pointerLines,
                dependencyResolutions,
            )
        }
    }

    private data class Pending(val dependency: Dependency.Package, val by: String, val direct: Boolean, val soft: String?, val path: List<String>)

    private companion object {
        /**
         * Maven's generic ordering, used wherever versions are compared outside a specific
         * ecosystem.
         */
        val VERSIONS = GenericVersionScheme()
        // Origin kinds of imported packages, which a version group holds at one release each.
        val IMPORTED = setOf("maven", "go", "crate", "npm")
    }
}
