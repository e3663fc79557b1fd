package build.plinto.engine.imports

import build.plinto.plugin.BuildFailure

/**
 * The import tree of a toolchain: a single version, with no dependencies beneath it.
 */
public class ToolchainTree(
    private val id: String,
) : ImportTree {
    override val kind: String = "toolchain"

    /** Coordinates must be a dotted numeric version. */
    override fun collect(coordinates: String): List<ImportNode> {
        // The regex requires at least two numeric parts, so "25" is rejected and "2.31" is
        // accepted.
        if (!VERSION.matches(coordinates)) {
            // naturalName runs first, so an unknown id reports the missing toolchain before
            // EXAMPLES is read; a known id with no example entry would throw
            // NoSuchElementException.
            throw BuildFailure("'$coordinates' is not a version of ${naturalName(id)}, such as ${EXAMPLES.getValue(id)}")
        }
        // A toolchain node never carries dependencies, so collecting always yields exactly one
        // node.
        return listOf(ImportNode(id, coordinates, emptyList()))
    }

    /**
     * Unknown ids fail the build instead of returning a fallback name.
     */
    override fun naturalName(id: String): String = NAMES[id] ?: throw BuildFailure("plinto imports no toolchain '$id'")

    public companion object {
        private val VERSION = Regex("""[0-9]+(\.[0-9]+)+""")

        /** The display name of each toolchain id. */
        public val NAMES: Map<String, String> =
            mapOf(
                "corretto" to "Java",
                "go" to "Go",
                "rust" to "Rust",
                "oracle-graalvm" to "OracleGraalVM",
                "nodejs" to "Node",
                "glibc" to "Glibc",
                "gcc" to "Gcc",
            )

        /** The toolchain id behind each kind name. */
        public val KINDS: Map<String, String> =
            mapOf(
                "jdk" to "corretto",
                "go-toolchain" to "go",
                "rust-toolchain" to "rust",
                "oracle-graalvm" to "oracle-graalvm",
                "node-toolchain" to "nodejs",
                "glibc" to "glibc",
                "gcc" to "gcc",
            )

        /** The platforms each toolchain is not built for. */
        public val UNBUILT: Map<String, Set<String>> =
            mapOf(
                "oracle-graalvm" to setOf("mac-x64"),
                "glibc" to setOf("mac-aarch64", "mac-x64", "windows-x64"),
                "gcc" to setOf("mac-aarch64", "mac-x64"),
            )

        // The keys match NAMES, so getValue succeeds for every id that naturalName accepts.
        private val EXAMPLES =
            mapOf(
                "corretto" to "25.0.4.10.1",
                "go" to "1.27.1",
                "rust" to "1.98.1",
                "oracle-graalvm" to "25.0.4",
                "nodejs" to "24.21.0",
                "glibc" to "2.31",
                "gcc" to "15.2.0",
            )
    }
}
