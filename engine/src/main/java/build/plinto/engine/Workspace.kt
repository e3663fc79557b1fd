package build.plinto.engine

import build.plinto.config.ConfException
import build.plinto.config.Dependency
import build.plinto.config.ProjectConfig
import build.plinto.config.WorkspaceConfig
import build.plinto.plugin.BuildFailure
import java.nio.file.NoSuchFileException
import java.nio.file.Path

/** A workspace's projects, loaded on demand, cached, and validated against each other. */
class Workspace(
    val config: WorkspaceConfig?,
    /** Versions by project name that replace the ones the projects' configs declare. */
    private val versionOverrides: Map<String, String> = emptyMap(),
) {
    val projects: Map<String, WorkspaceProject> by lazy {
        val ws = config ?: return@lazy emptyMap()
        val byName = LinkedHashMap<String, WorkspaceProject>()
        for (dir in ws.projectDirs) {
            val project = load(dir)
            // A duplicate name fails the whole lazy load, so every later access to projects
            // rethrows.
            byName[project.name]?.let { other ->
                throw BuildFailure("two workspace projects are named ${project.name}: ${other.dir} and $dir")
            }
            byName[project.name] = WorkspaceProject(dir, project)
        }
        // Released projects live under the workspace's dependencies directory and may not share a
        // name with a project hosted in the workspace.
        for (name in ws.released) {
            // Hosted projects are added first, so a clash is always reported against the hosted
            // directory.
            byName[name]?.let { other ->
                throw BuildFailure("$name is both a workspace project, ${other.dir}, and released")
            }
            val release = ws.dependencies.resolve(name)
            byName[name] = WorkspaceProject(
                release, WorkspaceReleases.releasedConfig(release, name), released = true,
            )
        }
        byName
    }

    /**
     * The package dependencies on workspace projects that the reached projects with an origin
     * bring in, followed recursively through dependencies that have an origin themselves, at the
     * version the workspace holds; projects already reached are left out.
     */
    fun importDependencies(reached: Collection<String>): List<Dependency.Package> {
        val found = LinkedHashMap<String, Dependency.Package>()
        // Reached projects without an origin contribute nothing, and their dependencies are not
        // followed.
        val pending = ArrayDeque(reached.filter { projects[it]?.config?.origin != null })
        val seen = pending.toMutableSet()
        while (pending.isNotEmpty()) {
            // Only names that passed the origin check are queued, so each has an entry and
            // getValue cannot throw.
            for (dep in projects.getValue(pending.removeFirst()).config.dependencies) {
                if (dep !is Dependency.Package) continue
                val project = projects[dep.name] ?: continue
                if (dep.name !in reached) {
                    // The first reference wins and is pinned to the workspace's version, keeping
                    // the position of that first reference.
                    found.putIfAbsent(
                        dep.name, Dependency.Package(dep.name, project.config.version, dep.position),
                    )
                }
                // The seen set keeps a project from being queued twice, so a dependency cycle
                // still terminates.
                if (project.config.origin != null && seen.add(dep.name)) pending.add(dep.name)
            }
        }
        return found.values.toList()
    }

    fun load(dir: Path): ProjectConfig {
        val project = try {
            ProjectConfig.load(dir)
        } catch (_: NoSuchFileException) {
            // A directory without plinto.conf is reported as a build failure naming the directory.
            throw BuildFailure("no plinto.conf in $dir")
        } catch (e: ConfException) {
            throw ConfigFailure(dir.resolve("plinto.conf"), e)
        }
        // An override replaces the version the project's config declares.
        return versionOverrides[project.name]?.let { project.copy(version = it) } ?: project
    }
}
