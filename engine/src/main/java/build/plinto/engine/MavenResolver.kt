package build.plinto.engine

import build.plinto.plugin.BuildFailure
import build.plinto.plugin.ResolvedArtifact
import java.nio.file.Path
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.RepositorySystemSession
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.repository.RemoteRepository
import org.eclipse.aether.repository.RepositoryPolicy
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException
import org.eclipse.aether.resolution.DependencyRequest
import org.eclipse.aether.resolution.DependencyResolutionException
import org.eclipse.aether.supplier.RepositorySystemSupplier
import org.eclipse.aether.supplier.SessionBuilderSupplier
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer
import org.eclipse.aether.util.graph.transformer.ConflictResolver
import org.eclipse.aether.util.graph.transformer.JavaDependencyContextRefiner
import org.eclipse.aether.util.graph.transformer.JavaScopeDeriver
import org.eclipse.aether.util.graph.transformer.JavaScopeSelector
import org.eclipse.aether.util.graph.transformer.SimpleOptionalitySelector

/** Resolves Maven coordinates to local jar paths with Aether. */
class MavenResolver(cache: Path, repositories: List<RemoteRepository> = listOf(MAVEN_CENTRAL), val central: Boolean = true) : AutoCloseable {
  /**
   * The system is created once per resolver and released in close.
   */
  private val system: RepositorySystem = RepositorySystemSupplier().get()
  /**
   * Replaced on every resolve call, so overlapping calls on one instance would see each other's
   * declared versions.
   */
  private var declared: Map<String, Set<String>> = emptyMap()
  private val session: RepositorySystemSession.CloseableSession = SessionBuilderSupplier(system).get()
    .withLocalRepositoryBaseDirectories(cache)
    .setConfigProperty("aether.dependencyCollector.impl", "df")
    .setConfigProperty("aether.syncContext.named.factory", "file-lock")
    .setConfigProperty("aether.syncContext.named.nameMapper", "file-gav")
    // Deterministic conflict resolution: a declared version wins, else the highest version;
    // never Aether's default "nearest wins".
    .setDependencyGraphTransformer(
      ChainedDependencyGraphTransformer(
        ConflictResolver(
          DeclaredThenHighestVersionSelector { declared },
          JavaScopeSelector(), SimpleOptionalitySelector(), JavaScopeDeriver(),
        ),
        JavaDependencyContextRefiner(),
      ),
    )
    .build()

  /**
   * Every repository is rewritten to releases only before the session's mirror and proxy settings
   * are applied.
   */
  private val repositories = system.newResolutionRepositories(session, repositories.map(::finalOnly))

  fun resolve(main: List<String>, test: List<String> = emptyList(), declared: List<String> = emptyList()): List<ScopedArtifact> {
    if (main.isEmpty() && test.isEmpty()) return emptyList()
    // With Maven Central disabled any non-empty request fails; empty requests return before this
    // check.
    if (!central) throw OnlyPackages.fromMavenCentral("the build would take", main + test)
    // Keys are "group:artifact" and values the set of versions, split at the last colon; e.g.
    // "g:a:1.0" and "g:a:2.0" give "g:a" -> {1.0, 2.0}. The selector reads this field lazily, so
    // it must be set before resolving.
    this.declared = declared.groupBy({ it.substringBeforeLast(':') }, { it.substringAfterLast(':') }).mapValues { it.value.toSet() }
    val result = try {
      val collect = CollectRequest().apply {
        // A scope of compile exists in test sources as well.
        for (coord in main.distinct()) addDependency(Dependency(DefaultArtifact(coord), "compile"))
        // A coordinate listed in both main and test stays compile-scoped only, so it is never
        // added twice with conflicting scopes.
        for (coord in test.distinct() - main.toSet())
          addDependency(Dependency(DefaultArtifact(coord), "test"))
        repositories = this@MavenResolver.repositories
      }
      system.resolveDependencies(session, DependencyRequest(collect, null))
    } catch (e: DependencyResolutionException) {
      throw BuildFailure("could not resolve dependencies: ${e.message}")
    } catch (e: IllegalArgumentException) {
      // DefaultArtifact rejects malformed coordinate strings with IllegalArgumentException, raised
      // while the request is built.
      throw BuildFailure("invalid Maven coordinates: ${e.message}")
    }
    // Each artifact carries its Maven scope so the build can separate test classpath from main.
    return result.artifactResults
      .map { ScopedArtifact(ResolvedArtifact(it.artifact.groupId, it.artifact.artifactId, it.artifact.version, it.artifact.path), it.request.dependencyNode.dependency.scope) }
  }

  // Resolves the sources classifier ("*-sources.jar") for each artifact with a group. Missing
  // source jars are a normal case, so failed requests are simply absent from the result map.
  fun sources(artifacts: List<ResolvedArtifact>): Map<ResolvedArtifact, Path> {
    // Artifacts with an empty group cannot form a valid coordinate and are skipped.
    val requests = artifacts
      .filter { it.group.isNotEmpty() }
      .map { it to ArtifactRequest(DefaultArtifact(it.group, it.artifact, "sources", "jar", it.version), repositories, null) }
    if (requests.isEmpty()) return emptyMap()
    // Aether fails the whole batch when a single coordinate has no sources jar; in that case the
    // exception result still lists per-request outcomes, and resolved records are kept.
    val results = try {
      system.resolveArtifacts(session, requests.map { it.second })
    } catch (e: ArtifactResolutionException) {
      // The exception carries one result per request in the same order, including the ones that
      // did resolve.
      e.results
    }
    // Results line up with requests by position, so zipping keeps each path paired with its own
    // artifact.
    return requests.zip(results).mapNotNull { (req, res) ->
      res.artifact?.path?.takeIf { res.isResolved }?.let { req.first to it }
    }.toMap()
  }

  override fun close() {
    // The session is closed before the system shuts down, because the session uses the system's
    // components.
    session.close()
    system.shutdown()
  }

  companion object {
    val MAVEN_CENTRAL: RemoteRepository = RemoteRepository.Builder("central", "default", "https://repo.maven.apache.org/maven2/").build()

    // A mirror replaces Maven Central entirely.
    fun repositories(mirror: String?): List<RemoteRepository> = listOf(
      mirror?.let { RemoteRepository.Builder("central", "default", "${it.trimEnd('/')}/").build() } ?: MAVEN_CENTRAL,
    )

    // Only releases are resolved, checked for updates daily with strict checksums; snapshots are disabled.
    private fun finalOnly(repo: RemoteRepository): RemoteRepository = RemoteRepository.Builder(repo)
      .setReleasePolicy(RepositoryPolicy(true, RepositoryPolicy.UPDATE_POLICY_DAILY, RepositoryPolicy.CHECKSUM_POLICY_FAIL))
      .setSnapshotPolicy(RepositoryPolicy(false, RepositoryPolicy.UPDATE_POLICY_NEVER, RepositoryPolicy.CHECKSUM_POLICY_FAIL))
      .build()
  }
}
