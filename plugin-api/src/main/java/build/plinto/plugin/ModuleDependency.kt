package build.plinto.plugin

/** A Go or Rust module a build uses, with the features it turns on. */
data class ModuleDependency(val path: String, val version: String, val features: List<String>, val defaultFeatures: Boolean)
