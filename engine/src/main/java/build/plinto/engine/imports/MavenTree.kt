/*
 * Builds an ordered list of import nodes for one Maven artifact by collecting its dependency graph
 * twice through maven-resolver. The conflict-resolved pass only decides which version of each
 * group:artifact wins. The untransformed pass supplies the edges, read only from nodes at a
 * winning version. collect runs graph, collectWinners, collectEdges and visit in that order,
 * handing maps between them; no state is kept on the instance beyond cache and repositories.
 */
package build.plinto.engine.imports

import build.plinto.engine.DeclaredThenHighestVersionSelector
import build.plinto.engine.MavenResolver
import build.plinto.plugin.BuildFailure
import java.nio.file.Path
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionException
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.repository.RemoteRepository
import org.eclipse.aether.supplier.RepositorySystemSupplier
import org.eclipse.aether.supplier.SessionBuilderSupplier
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer
import org.eclipse.aether.util.graph.transformer.ConflictResolver
import org.eclipse.aether.util.graph.transformer.JavaDependencyContextRefiner
import org.eclipse.aether.util.graph.transformer.JavaScopeDeriver
import org.eclipse.aether.util.graph.transformer.JavaScopeSelector
import org.eclipse.aether.util.graph.transformer.SimpleOptionalitySelector

/**
 * Imports a Maven artifact's dependency tree: a node is one `group:artifact` at the version the
 * conflict-resolved graph chose ([DeclaredThenHighestVersionSelector]). Edges come from the
 * unresolved graph and are kept only from nodes found at their chosen version. Resolution uses the
 * bundled `maven-resolver`.
 */
class MavenTree(
    private val cache: Path,
    private val repositories: List<RemoteRepository> = listOf(MavenResolver.MAVEN_CENTRAL),
) : ImportTree {
    override val kind = "maven"

    /**
     * Drops everything up to the first colon, so "org.slf4j:slf4j-api" hands "slf4j-api" to
     * ImportNames.natural; an id without a colon is passed whole.
     */
    override fun naturalName(id: String) = ImportNames.natural(id.substringAfter(':'))

    override fun collect(coordinates: String): List<ImportNode> {
        // DefaultArtifact rejects malformed coordinates with IllegalArgumentException, which is
        // reported as a BuildFailure.
        val artifact = try {
            DefaultArtifact(coordinates)
        } catch (e: IllegalArgumentException) {
            throw BuildFailure("'$coordinates' is not <group>:<artifact>:<version>")
        }
        val settled = graph(artifact, conflictResolved = true)
        val versions = LinkedHashMap<String, String>() // module -> the version Maven chose
        // Filled in pre-order, so the root module is always the first key.
        collectWinners(versions, settled)
        // module -> the modules it depends on
        val declared = mutableMapOf<String, MutableSet<String>>()
        val seen = mutableSetOf<String>()
        // Losing versions still appear in this graph, but only edges from winning-version nodes to
        // modules present in versions are kept.
        collectEdges(seen, versions, declared, graph(artifact, conflictResolved = false))
        // Dependencies come before their dependents.
        val order = LinkedHashSet<String>()
        // Only modules reachable from the root through kept edges reach the result.
        visit(order, mutableSetOf(), declared, settled.module)
        return order.map { module ->
            val children = declared[module].orEmpty().map { it to versions.getValue(it) }
            // Every module in order is a key of versions: the root came from collectWinners and
            // each edge target passed the containsKey filter.
            ImportNode(module, versions.getValue(module), children)
        }
    }

    private fun graph(artifact: DefaultArtifact, conflictResolved: Boolean): DependencyNode {
        // Each call creates its own repository system and shuts it down in the finally block, even
        // when collection fails.
        val system = RepositorySystemSupplier().get()
        return try {
            val builder = SessionBuilderSupplier(system).get()
                .withLocalRepositoryBaseDirectories(cache)
                .setConfigProperty("aether.dependencyCollector.impl", "df")
            if (conflictResolved) {
                builder.setDependencyGraphTransformer(
                    ChainedDependencyGraphTransformer(
                        ConflictResolver(
                            DeclaredThenHighestVersionSelector { emptyMap() },
                            JavaScopeSelector(),
                            SimpleOptionalitySelector(),
                            JavaScopeDeriver(),
                        ),
                        JavaDependencyContextRefiner(),
                    ),
                )
            } else {
                // With no transformer, the graph keeps every version the collector met, including
                // those conflict resolution would drop.
                builder.setDependencyGraphTransformer(null)
            }
            // The session is closed by use before the system is shut down.
            builder.build().use { session ->
                val request = CollectRequest(
                    Dependency(artifact, "compile"),
                    system.newResolutionRepositories(session, repositories),
                )
                try {
                    system.collectDependencies(session, request).root
                } catch (e: DependencyCollectionException) {
                    // Collection errors become a BuildFailure naming the artifact.
                    throw BuildFailure("could not resolve ${artifact}: ${e.message}")
                }
            }
        } finally {
            system.shutdown()
        }
    }

    private val DependencyNode.module get() = "${artifact.groupId}:${artifact.artifactId}"

    /** The edges an importable dependency carries: compile/runtime and not optional. */
    private val DependencyNode.needed
        get() =
            !dependency.isOptional && dependency.scope in setOf("compile", "runtime")

    private fun collectWinners(into: LinkedHashMap<String, String>, node: DependencyNode) {
        // putIfAbsent returns null only on a module's first sighting, so the first version seen in
        // pre-order is kept and recursion below repeats stops, ending cycles.
        if (into.putIfAbsent(node.module, node.artifact.version) == null) {
            node.children.forEach { collectWinners(into, it) }
        }
    }

    /**
     * Records the needed children of every node found at its chosen version, visiting each
     * module:version once.
     */
    private fun collectEdges(
        seen: MutableSet<String>,
        versions: Map<String, String>,
        declared: MutableMap<String, MutableSet<String>>,
        node: DependencyNode,
    ) {
        // Keyed by module and version, so a losing version is still walked for its children, but
        // its own edges are skipped.
        if (!seen.add("${node.module}:${node.artifact.version}")) return
        if (versions[node.module] == node.artifact.version) {
            // Edges go by module only: if b:2 won, an edge a→b found under a's winning node is
            // kept even when it pointed at b:1.
            declared.getOrPut(node.module) { mutableSetOf() } += node.children
                .filter { it.needed && versions.containsKey(it.module) }
                .map { it.module }
        }
        node.children.forEach { collectEdges(seen, versions, declared, it) }
    }

    /** Adds [module] after its dependencies; a module already being visited is skipped, breaking cycles. */
    private fun visit(
        order: LinkedHashSet<String>,
        visiting: MutableSet<String>,
        declared: Map<String, Set<String>>,
        module: String,
    ) {
        // visiting is never cleared, so for a→b→a, visit(a) reaches b, skips a, and yields order
        // [b, a].
        if (module !in order && visiting.add(module)) {
            declared[module].orEmpty().forEach { visit(order, visiting, declared, it) }
            order += module
        }
    }
}
