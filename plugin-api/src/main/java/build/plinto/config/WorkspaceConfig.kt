package build.plinto.config

import java.nio.file.Path

/**
 * A workspace's `plinto-workspace.conf`: the version group and revision its packages come from, its organization,
 * the folders of its projects, the projects it takes as released, and its release folder, [dependencies].
 */
data class WorkspaceConfig(
    val dir: Path,
    val file: Path,
    val versionGroup: String?,
    val revision: Long?,
    val organization: String?,
    val projectDirs: List<Path>,
    val released: List<String>,
    val dependencies: Path,
) {
    companion object {
        const val FILE = "plinto-workspace.conf"

        /** The `plinto-workspace.conf` in [dir]; a missing one is a [java.nio.file.NoSuchFileException]. */
        fun load(dir: Path): WorkspaceConfig {
            val file = dir.resolve(FILE)
            val raw = Conf.parse(file)
            // revision has to fit a Long. The `!!` holds, because string() found the entry.
            val revision = raw.string("revision")?.let {
                it.toLongOrNull() ?: throw ConfException("revision is a number, not $it", raw.entry("revision")!!.keyPosition)
            }
            return WorkspaceConfig(
                dir, file, raw.string("version-group"), revision, raw.string("organization"),
                strings(raw, "projects").map { dir.resolve(it).normalize() }, strings(raw, "released"),
                dir.resolve(raw.string("dependencies") ?: "dependencies").normalize(),
            )
        }

        private fun strings(raw: ConfObject, key: String): List<String> =
            raw.list(key)?.items?.map {
                (it as? ConfString)?.value ?: throw ConfException("$key lists names", raw.entry(key)!!.keyPosition)
            } ?: emptyList()
    }
}
