package build.plinto.engine.imports

import build.plinto.config.NpmVersions
import build.plinto.engine.RepositoryClient
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.ImportPlan
import build.plinto.repository.api.ImportStatus
import build.plinto.repository.api.PackageOrigin
import build.plinto.repository.api.PlannedImport
import build.plinto.repository.api.VersionGroup
import org.eclipse.aether.util.version.GenericVersionScheme

/** Plans an import from the nodes an [ImportTree] collects. */
public class ImportPlanner(
    private val client: RepositoryClient,
    private val tree: ImportTree,
    /** The version group the import is aligned with, if any. */
    private val group: VersionGroup? = null,
) {
    public fun plan(coordinates: String, names: Map<String, String> = emptyMap()): ImportPlan {
        // Duplicates are checked after raising, since raising can join two versions into one or
        // leave two apart; a group holds one version per package, so two versions of one id fail
        // the whole plan.
        val nodes = raised(tree.collect(coordinates))
        nodes.groupBy { it.id }.filterValues { it.size > 1 }.takeIf { it.isNotEmpty() }?.let {
            throw BuildFailure("a version group holds one version of each package, and this needs two of:\n" +
                it.entries.joinToString("\n") { (id, versions) ->
                    "  $id: ${versions.joinToString("; ") { version ->
                        val users = nodes.filter { node -> (id to version.version) in node.dependencies }
                            .map { "${it.id} ${it.version}" }
                        "${users.joinToString().ifEmpty { "the import" }} ${if (users.size > 1) "need" else "needs"} ${version.version}"
                    }}"
                })
        }
        val packages = client.packages()
        val clashes = mutableMapOf<String, MutableList<String>>()
        // Names are chosen per id, so every version of one id shares one name and one status
        // source.
        val byId = nodes.map { it.id }.associateWith { id ->
            val origin = PackageOrigin(tree.kind, id)
            val imported = client.origin(origin)
            // Continuation is only looked up for a package never imported; an imported one keeps
            // its recorded name and versions.
            val continues = if (imported != null) null
                else continued(origin, (names[id] ?: tree.naturalName(id)), packages)
            // Precedence: an explicit name, then the imported name, then the continued package's
            // name, then the tree's natural name.
            val name = names[id] ?: imported?.name ?: continues?.first ?: tree.naturalName(id)
            val taken = packages.firstOrNull { it.equals(name, ignoreCase = true) }
            // A name another package holds, unless this import continues that package.
            if (taken != null && imported == null && continues == null)
                clashes.getOrPut(id) { mutableListOf() } += takenBy(name, taken)
            // A package imported before keeps the name it was imported as.
            if (imported != null && !name.equals(imported.name, ignoreCase = true))
                clashes.getOrPut(id) { mutableListOf() } += "it is imported as ${imported.name} already, so it keeps that name"
            // A package is new only when it is neither imported nor continued; the versions are
            // null for a continued Maven package, so its nodes plan as NEW_VERSION.
            Named(name, imported?.versions ?: continues?.second, imported == null && continues == null)
        }
        // Packages whose names are equal but for case.
        byId.entries.groupBy { it.value.name.lowercase() }.values.filter { it.size > 1 }.forEach { group ->
            group.forEach { (id, named) ->
                clashes.getOrPut(id) { mutableListOf() } +=
                    "${named.name} would be the name of ${group.map { it.key }.filter { it != id }.joinToString(" and ")} too"
            }
        }
        // The root is taken as the last node of the list tree.collect returned.
        return ImportPlan(
            root = PackageOrigin(tree.kind, nodes.last().id),
            version = nodes.last().version,
            packages = nodes.map { node ->
                val named = byId.getValue(node.id)
                val status = when {
                    named.isNew -> ImportStatus.NEW
                    // RELEASED only when the repository already holds this exact version;
                    // otherwise an existing package gets NEW_VERSION.
                    named.versions != null && node.version in named.versions -> ImportStatus.RELEASED
                    else -> ImportStatus.NEW_VERSION
                }
                PlannedImport(
                    name = named.name,
                    origin = PackageOrigin(tree.kind, node.id),
                    version = node.version,
                    dependencies = node.dependencies.map { (id, version) -> byId.getValue(id).name to version }.toMap(),
                    status = status,
                    clash = clashes[node.id]?.joinToString("; "),
                    skipped = node.warnings,
                )
            },
        )
    }

    /**
     * Raises the dependencies of a Maven, Go or crate tree to the newest version the
     * group holds within the same compatibility range; an npm tree goes through [kept].
     */
    private fun raised(nodes: List<ImportNode>): List<ImportNode> {
        val group = group
        // An npm tree with a group goes through kept instead of being raised; without a group, npm
        // nodes pass through unchanged below.
        if (group != null && tree.kind == NPM) return kept(nodes, group)
        if (group == null || tree.kind !in setOf(MAVEN, GO, CRATE)) return nodes
        // The root is the last node and is never raised or moved; only its dependencies are, and
        // only those the repository already imported under some name.
        val raise = nodes.dropLast(1).mapNotNull { node ->
            val name = client.origin(PackageOrigin(tree.kind, node.id))?.name ?: return@mapNotNull null
            // The newest version the group holds within the node's compatibility range.
            val pinned = group.versions(name).filter { rangeOf(it) == rangeOf(node.version) }
                .maxWithOrNull(::compareRaised) ?: return@mapNotNull null
            // A pair is only raised when the group's version is strictly newer, so a tree never
            // moves a package back; keys are id and version so each asked version is replaced on
            // its own.
            pinned.takeIf { isHigher(it, node.version) }?.let { (node.id to node.version) to it }
        }.toMap()
        // After raising, two nodes may have become the same id and version; distinct folds them so
        // the duplicate check in plan is not tripped by them.
        return if (raise.isEmpty()) nodes else nodes.map { node ->
            node.copy(
                version = raise[node.id to node.version] ?: node.version,
                dependencies = node.dependencies.map { (id, asked) ->
                    id to (raise[id to asked] ?: asked)
                },
            )
        }.distinct()
    }

    /**
     * Moves npm nodes to the version the group holds when every range asking for them
     * accepts it, and fails when a newer group version is refused by one of them.
     */
    private fun kept(nodes: List<ImportNode>, group: VersionGroup): List<ImportNode> {
        // Maps each requested id to the ranges asking for it, each with a line naming who asks,
        // for the failure message below.
        val asking = nodes.flatMap { node ->
            node.ranges.map { (id, range) -> id to ("${node.id} ${node.version} asks for $range") to range }
        }.groupBy({ it.first.first }, { it.first.second to it.second })
        // Keyed by id alone, since plan has already failed unless each npm id appears once; a node
        // the repository never imported keeps its version.
        val keep = nodes.dropLast(1).mapNotNull { node ->
            val name = client.origin(PackageOrigin(NPM, node.id))?.name ?: return@mapNotNull null
            // The newest version the group holds of that package.
            val pinned = group.versions(name)
                .mapNotNull { v -> NpmVersions.parse(v)?.let { v to it } }.maxByOrNull { it.second }
                ?: return@mapNotNull null
            // Already at the group's version, so there is nothing to move or refuse.
            if (pinned.first == node.version) return@mapNotNull null
            val refused = asking[node.id].orEmpty().filterNot { (_, range) ->
                NpmVersions.satisfies(pinned.first, range)
            }
            when {
                refused.isEmpty() -> node.id to pinned.first
                // The group holds a newer version that some range refuses.
                pinned.second > NpmVersions.parse(node.version)!! -> throw BuildFailure("the version group has $name ${pinned.first}, which " +
                    "${refused.joinToString(" and ") { it.first }}: a group holds one version of a package, " +
                    "and an import never moves it back")
                // The group's version is older; the node keeps its own.
                else -> null
            }
        }.toMap()
        return if (keep.isEmpty()) nodes else nodes.map { node ->
            node.copy(
                version = keep[node.id] ?: node.version,
                dependencies = node.dependencies.map { (id, version) -> id to (keep[id] ?: version) },
            )
        }
    }

    /** Who holds [taken] and where it came from, for the warning that names it. */
    private fun takenBy(name: String, taken: String): String {
        // Looks up only the newest version of the holder to say where it came from; a holder with
        // no versions is named without an origin.
        val origin = client.versions(taken).lastOrNull()?.let { client.released(taken, it).origin }
        return when {
            // taken differs from name only by case here, since it was matched ignoring case.
            taken != name && origin != null -> "$name is taken by $taken, imported from ${origin.id}"
            taken != name -> "$name is taken by $taken"
            origin != null -> "$name is taken by the package imported from ${origin.id}"
            else -> "$name is taken by another package"
        }
    }

    /**
     * Finds the package this repository already holds under [name] that continues
     * [origin]: for Maven, one with no files that depends only on the Maven artifact;
     * for a toolchain, one with files and no origin.
     *
     * The second item is the versions the repository holds for it, given only for a toolchain.
     */
    private fun continued(origin: PackageOrigin, name: String, packages: List<String>): Pair<String, List<String>?>? {
        // Matched ignoring case, so a package differing only in case is continued; with no
        // versions held there is nothing to continue.
        val existing = packages.firstOrNull { it.equals(name, ignoreCase = true) } ?: return null
        val versions = client.versions(existing)
        val latest = client.released(existing, versions.lastOrNull() ?: return null)
        return when (origin.kind) {
            MAVEN -> (existing to null).takeIf {
                // A Maven continuation is an empty package whose single dependency is the
                // Maven-prefixed artifact for this id.
                latest.files.isEmpty() && latest.dependencies.keys == setOf("Maven-${origin.id}")
            }
            TOOLCHAIN -> (existing to versions).takeIf { latest.origin == null && latest.files.isNotEmpty() }
            else -> null
        }
    }

    /** The compatibility range of [version]; only crates have one, other versions all share "". */
    private fun rangeOf(version: String): String = when (tree.kind) {
        CRATE -> CrateVersion.compatibility(version)
        else -> ""
    }

    /** Whether [a] is newer than [b] in the tree's ecosystem. */
    private fun isHigher(a: String, b: String): Boolean = when (tree.kind) {
        CRATE -> CrateVersion.compare(a, b) > 0
        GO -> GoVersion.compare(a, b) > 0
        else -> MAVEN_VERSIONS.parseVersion(a) > MAVEN_VERSIONS.parseVersion(b)
    }

    /**
     * Orders versions by isHigher, so versions the scheme counts as equal compare as 0 and
     * maxWithOrNull picks either.
     */
    private fun compareRaised(a: String, b: String): Int =
        if (isHigher(a, b)) 1 else if (isHigher(b, a)) -1 else 0

    public companion object {
        /** The ecosystem a tree is read in. */
        public const val MAVEN: String = "maven"
        public const val GO: String = "go"
        public const val CRATE: String = "crate"
        public const val NPM: String = "npm"
        public const val TOOLCHAIN: String = "toolchain"

        private val MAVEN_VERSIONS: GenericVersionScheme = GenericVersionScheme()
    }

    /** One planned package, with the versions the repository holds for it. */
    private class Named(val name: String, val versions: List<String>?, val isNew: Boolean)
}
