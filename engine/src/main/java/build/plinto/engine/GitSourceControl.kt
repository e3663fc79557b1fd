package build.plinto.engine

import build.plinto.plugin.BuildFailure
import java.nio.file.Files
import java.nio.file.Path

/**
 * Git-subprocess [SourceControl]: runs the user's own `git` for each operation.
 */
public class GitSourceControl(
    /**
     * Whether the `git` subprocess shares the user's own stdin/stdout/stderr. `true` (the
     * default) lets a prompt (such as an SSH host-key confirmation) and interactive auth
     * pass straight through; `false` runs git headless, so it can never block a script on
     * an unanswerable question.
     */
    private val inheritOutput: Boolean = true,
    /** The build service passed on to [accessKeyOptions], if any. */
    private val buildService: String? = null,
    /** Supplies the access key for this fetch, or `null` if there is none. */
    private val accessKey: () -> String? = { null },
) : SourceControl {

    override fun clone(git: String, branch: String, dir: Path) {
        // git clone creates dir itself, so run from its parent.
        val parent = dir.parent
        // Access-key options come before "clone" because git only accepts them as global options;
        // "--" keeps a URL or path beginning with a dash from being read as an option.
        val args =
            accessKeyOptions(buildService, git, accessKey) +
                listOf("clone", "--branch", branch, "--", git, dir.toString())
        val exit = run(parent, *args.toTypedArray())
        if (exit.code != 0) {
            val reason = exit.output?.let { ": $it" } ?: ""
            throw BuildFailure("git clone of $git failed (exit ${exit.code})$reason")
        }
    }

    override fun origin(dir: Path): String? {
        // Without a .git entry the directory is not a checkout, and running git there could report
        // the remote of an enclosing repository.
        if (!Files.exists(dir.resolve(".git"))) return null
        val p =
            ProcessBuilder("git", "-C", dir.toString(), "remote", "get-url", "origin")
                .redirectErrorStream(true)
                .start()
        val out = p.inputStream.readAllBytes().decodeToString().trim()
        // A non-zero exit means no origin remote; its merged error text is discarded rather than
        // returned as a URL.
        return if (p.waitFor() == 0) out else null
    }

    /**
     * The outcome of one `git` invocation: its exit [code] and, when running headless, its
     * last few non-empty output lines joined by spaces ([output], for the failure message);
     * `null` when output was inherited or nothing was printed.
     */
    private class Exit(val code: Int, val output: String?)

    /**
     * Runs one `git` invocation in [dir]. With output inherited it shares the user's own
     * streams, so an SSH host-key prompt and interactive auth work, and captures nothing.
     * Headless it merges stderr into a temp log file, closes stdin, disables prompts, and
     * keeps the last three non-empty lines for a failure message.
     * `PLINTO_SSH_COMMAND`, when set and not blank, is used as `GIT_SSH_COMMAND`.
     */
    private fun run(dir: Path, vararg args: String): Exit {
        val builder =
            ProcessBuilder(listOf("git") + args).directory(dir.toFile())
        val sshCommand =
            System.getenv("PLINTO_SSH_COMMAND")?.takeIf { it.isNotBlank() }
        if (inheritOutput) {
            // The user's own streams pass straight through: an SSH host-key prompt and
            // interactive auth work, and nothing is captured.
            sshCommand?.let { builder.environment()["GIT_SSH_COMMAND"] = it }
            val p = builder.inheritIO().start()
            return Exit(waitFor(p), null)
        }
        // Headless: never let git block the script on an unanswerable prompt.
        builder.environment()["GIT_TERMINAL_PROMPT"] = "0"
        /**
         * BatchMode makes ssh fail rather than ask for a host-key confirmation or passphrase; an
         * explicit PLINTO_SSH_COMMAND replaces it entirely.
         */
        builder.environment()["GIT_SSH_COMMAND"] = sshCommand ?: "ssh -o BatchMode=yes"
        // Merge stderr into stdout and send both to a temp file rather than a pipe, so a
        // chatty git can't block on a full pipe buffer.
        val log = Files.createTempFile("plinto-git", ".log")
        try {
            val p = builder.redirectErrorStream(true).redirectOutput(log.toFile()).start()
            // Closing stdin makes any prompt git still reaches read end-of-file and fail instead
            // of waiting.
            p.outputStream.close()
            val code = waitFor(p)
            // Only the last three non-empty lines are kept: a failed clone prints its cause last,
            // and more would bloat the failure message.
            val text = Files.readAllLines(log, Charsets.UTF_8).map { it.trim() }.filter { it.isNotEmpty() }
            val output = text.takeLast(3).joinToString(" ").ifEmpty { null }
            return Exit(code, output)
        } finally {
            // The log is deleted even when start or reading throws, so failed runs leave no temp
            // files behind.
            Files.deleteIfExists(log)
        }
    }

    private fun waitFor(process: Process): Int =
        try {
            process.waitFor()
        } catch (e: InterruptedException) {
            // An interrupted wait would otherwise leave git running after this thread gives up on
            // it, holding the clone directory.
            process.destroyForcibly()
            throw e
        }
}
