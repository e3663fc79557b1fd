/*
 * Turns a list of project results into one JSON object whose `projects` array holds one object per
 * result, in list order. Each object carries the result's scalar fields, its outputs as path
 * strings and its dependency, pin and pointer entries as name-to-value objects. It also holds each
 * output's platform keyed by path, plus `origin` and `deployables` sections written only when they
 * have content.
 */
package build.plinto.engine

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The JSON report of a build: one object per project result under `projects`.
 */
object BuildReport {
    /**
     * An empty list still yields an object, with an empty `projects` array.
     */
    fun toJson(results: List<ProjectResult>): JsonObject = buildJsonObject {
        put("projects", buildJsonArray {
            for (result in results) {
                add(buildJsonObject {
                    put("name", result.name)
                    put("version", result.version)
                    put("build", result.build)
                    // The status enum's constant name in lower case, so a constant named FAILED
                    // would appear as "failed".
                    put("status", result.status.name.lowercase())
                    put("durationMs", result.durationMs)
                    putJsonArray("outputs") {
                        // Each artifact is written through toString, so readers get plain strings
                        // rather than nested objects.
                        for (artifact in result.outputs) add(artifact.toString())
                    }
                    // The declared dependencies, the pins and the pointers
                    // the result used, each as a name-to-value object.
                    putJsonObject("dependencies") {
                        // Entries go into the builder one by one, so if a key repeats, the later
                        // value replaces the earlier one.
                        for ((group, version) in result.dependencies) put(group, version)
                    }
                    putJsonObject("pinsUsed") {
                        for ((name, pin) in result.pinsUsed) put(name, pin)
                    }
                    putJsonObject("pointersUsed") {
                        for ((expression, sha) in result.pointersUsed) put(expression, sha)
                    }
                    put("error", result.error)
                    // The platform of each output, keyed by its path.
                    putJsonObject("platforms") {
                        for ((output, platform) in result.platforms) put(output.toString(), platform)
                    }
                    // The package's origin, left out when unknown.
                    result.origin?.let { origin ->
                        putJsonObject("origin") {
                            put("kind", origin.kind)
                            put("id", origin.id)
                        }
                    }
                    // Unlike `outputs`, which is always present, this key is left out entirely
                    // when there are no deployables.
                    if (result.deployables.isNotEmpty()) {
                        putJsonArray("deployables") {
                            for (deployable in result.deployables) add(buildJsonObject {
                                put("path", deployable.file.toString())
                                put("format", deployable.format)
                                put("platform", deployable.platform)
                            })
                        }
                    }
                })
            }
        })
    }
}
