/*
 * Builds the IDE's model of a two-project workspace against a StandIns server, where json 2.1-1 is
 * published with a jar and a sources jar. preview is checked for projects and their module
 * dependencies alone. build then adds source sets, libraries with their sources, and the pins
 * used. BuildSessionTest.SERVICE gives app its configuration, which the model shows depending on
 * lib.
 */
package build.plinto.engine

import build.plinto.config.WorkspaceConfig
import build.plinto.engine.StandIns.Companion.project
import build.plinto.engine.StandIns.Companion.write
import build.plinto.engine.StandIns.Companion.zip
import build.plinto.engine.model.DependencyScope
import build.plinto.engine.model.LibraryDependency
import build.plinto.engine.model.ModuleDependency
import build.plinto.engine.model.SourceSetModel
import build.plinto.engine.model.WorkspaceModelBuilder
import build.plinto.repository.api.VersionGroup
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WorkspaceModelTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each jar holds one empty entry; only the jars' file names are checked.
     */
    private fun jar(name: String): Path = zip(dir.resolve(name), mapOf("json/Json.java" to ""))

    @Test
    fun `the IDE model shows projects, their modules, source sets and libraries with sources`() = StandIns(dir).use { stand ->
        stand.publish("json", "2.1-1", jar("json.jar"), jar("json-sources.jar"))
        // Main gains json 2.1-1, so lib's json = 2.1 has a release to resolve to.
        stand.group(VersionGroup("main", StandIns.PLUGINS + ("json" to listOf("2.1-1"))))
        val ws = dir.resolve("ws")
        write(ws.resolve("plinto-workspace.conf"), "version-group = main\nprojects = [app, lib]")
        val app = project(ws, "app", BuildSessionTest.SERVICE)
        val lib = project(ws, "lib", "version = 1.0\nbuild = java-lib\ndependencies: { json = 2.1 }\nbuild-dependencies: { java = 1.0 }")
        val builder = WorkspaceModelBuilder(WorkspaceConfig.load(ws), stand.settings, stand.logger)

        val preview = builder.preview()
        // lib comes before app, though the workspace lists app first, and app's only module is lib
        // at compile scope.
        assertEquals(listOf("lib" to emptyList(), "app" to listOf(ModuleDependency("lib", DependencyScope.COMPILE))),
            preview.projects.map { it.name to it.modules })

        val model = builder.build()
        val (libModel, appModel) = model.projects
        assertEquals(listOf(SourceSetModel("main", false, listOf(lib.resolve("src/main/java")), listOf(lib.resolve("src/main/resources")), lib.resolve("build/classes"))),
            libModel.sourceSets)
        assertEquals(listOf(ModuleDependency("lib", DependencyScope.COMPILE)), appModel.modules)
        // The library id joins the name, the version asked for and, in parentheses, the pinned
        // release: json 2.1 (2.1-1).
        val json = LibraryDependency("json 2.1 (2.1-1)", DependencyScope.COMPILE)
        assertEquals(listOf(json), libModel.libraries)
        // app lists the same json library as lib, at compile scope.
        assertEquals(listOf(json), appModel.libraries)
        val library = model.libraries.single()
        assertEquals(listOf("json 2.1 (2.1-1)", "json", "2.1-1", "json-sources.jar"),
            listOf(library.id, library.artifact, library.version, library.sources.single().fileName.toString()))
        // pinsUsed names the build-info plugin but not archive.
        assertEquals(mapOf("java" to "1.0-1", "build-info" to "1.0-1", "json" to "2.1-1"), model.pinsUsed)
        assertEquals(app, appModel.dir)
    }
}
