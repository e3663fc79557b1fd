package build.plinto.engine

import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * The files under a worktree that git does not track and would not ignore, which a build of the
 * commit would not have.
 */
object UntrackedFiles {
    /** Untracked-and-unignored paths, `build/` output excluded; empty when there are none or git is absent. */
    fun of(dir: Path): List<String> {
        val process = try {
            ProcessBuilder(
                "git", "-C", dir.toString(), "ls-files", "--others", "--exclude-standard",
                "-z", "--", ".",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (_: IOException) {
            // A missing git binary surfaces here as an IOException and counts as no untracked
            // files.
            return emptyList()
        }
        // Git gets no input; closing stdin up front means it never waits on one.
        process.outputStream.close()
        // Read before waiting: git fills the pipe past its capacity and blocks until someone reads.
        val output = process.inputStream.readBytes().decodeToString()
        if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) return emptyList()

        // With -z each path ends in a NUL, so the split leaves one trailing empty entry, and paths
        // holding newlines or quotes come through unquoted.
        return output.split('\u0000').filter { it.isNotEmpty() && !it.startsWith("build/") }
    }

    /** "…has N files… here:" with up to five named, or null when there are none to warn about. */
    fun warning(project: String, dir: Path): String? {
        val files = of(dir)
        if (files.isEmpty()) return null
        // Seven files give "a, b, c, d, e, and 2 more".
        val shown = files.take(5).joinToString() +
            if (files.size > 5) ", and ${files.size - 5} more" else ""

        return "$project has ${files.size} file${if (files.size == 1) "" else "s"} " +
            "git doesn't track ($shown), which this release may take as " +
            "${if (files.size == 1) "it is" else "they are"} here: a build of the commit has none, " +
            "so commit or ignore ${if (files.size == 1) "it" else "them"}"
    }
}
