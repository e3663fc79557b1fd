package build.plinto.plugin

/** A package a build system adds to what a project declares; [main] ones the program itself uses, the others its tests. */
data class ImplicitPackage(val name: String, val version: String, val main: Boolean)
