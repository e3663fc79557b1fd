package build.plinto.engine.imports

import java.util.Locale

/**
 * Project names derived from package identifiers.
 *
 * Hyphen-joined ids carry no case information, so the words have to be recovered, and a
 * concatenation that splits more than one way needs a dictionary.
 */
object ImportNames {

    /**
     * A Go module path as a name. A final `vN` element is the module's major version, so a
     * versioned module is named by its parent and the major is appended. `golang.org/x/<pkg>`
     * collapses to `X<Pkg>`.
     */
    fun goModule(path: String): String {
        val elements = path.split('/')
        val last = elements.last()
        // A lone "v2" element is not treated as a major, since nothing would be left to name the
        // module.
        val major = if (elements.size > 1 && MAJOR.matches(last)) last else null
        val module = if (major != null) elements.dropLast(1) else elements
        // x/<pkg> may itself be majored, so the major comes off before the golang.org/x shape is seen;
        // otherwise `golang.org/x/sync/v2` would fall through to `V2`.
        val name = if (module.size == 3 && module[0] == "golang.org" && module[1] == "x") {
            "x-${module[2]}"
        } else {
            module.last()
        }
        // For example "github.com/foo/bar-baz/v3" gives "BarBaz" plus "V3", i.e. "BarBazV3".
        return "${natural(name)}${(major ?: "").replaceFirstChar(Char::uppercaseChar)}"
    }

    // `vN` where N is a real major — never `vault` or other words that merely start with v.
    private val MAJOR = Regex("v[0-9]+")

    /**
     * An npm coordinate as a name. A scope prefixes the package only when the package neither
     * starts with `<scope>-` nor is the whole scope (`@tanstack/tanstack@…`). A trailing
     * `@line` (`bison@3`) is kept so different majors don't collide.
     */
    fun npm(id: String): String {
        // An index of 0 is the scope's own '@', not a version separator, so "@scope/pkg" keeps its
        // full name and an empty line.
        val at = id.lastIndexOf('@')
        val name = if (at > 0) id.substring(0, at) else id
        val line = if (at > 0) id.substring(at + 1) else ""
        // Unscoped ids have no '/', so the scope is empty and the package is the whole name.
        val scope = name.substringBefore('/', "").removePrefix("@")
        val package_ = name.substringAfter('/')
        val full = if (scope.isEmpty() || package_ == scope || package_.startsWith("$scope-")) {
            package_
        } else {
            "$scope-$package_"
        }
        // The line is appended verbatim, so "bison@3" becomes "Bison3".
        return "${natural(full)}$line"
    }

    /** A hyphen-joined identifier as its natural name: words split, capitals restored. */
    fun natural(id: String): String {
        // SPELLINGS keys are lowercase, matching the lowercased words that [words] returns.
        fun word(word: String): String =
            SPELLINGS[word] ?: word.replaceFirstChar(Char::uppercaseChar)
        // An acronym is one word, not its letters: CRAI comes out Crai, not crAI.
        return id.split('-', '_', '.').filter { it.isNotEmpty() }
            .flatMap(::words).joinToString("") { word(it) }
    }

    /**
     * Splits a token with no separators into the fewest words from [WORDS]; a run of digits
     * joins the word before it. A token with no such split stays one word.
     */
    private fun words(word: String): List<String> {
        // Lowercasing with Locale.ROOT keeps the split independent of the platform locale, where
        // case mapping of some letters differs.
        val lower = word.lowercase(Locale.ROOT)
        val n = lower.length
        // best[i] is the fewest-word split of lower[0..i), or null when none exists yet.
        val best = arrayOfNulls<List<String>>(n + 1)
        best[0] = emptyList()
        // Dynamic programming over prefix ends: O(n²) substrings, each checked against the set.
        for (i in 1..n) {
            for (j in 0 until i) {
                val prefix = best[j] ?: continue
                val token = lower.substring(j, i)
                val words = when {
                    token in WORDS -> prefix + token
                    // A bare number joins the word before it; it never starts a split.
                    token.all(Char::isDigit) && prefix.isNotEmpty() ->
                        prefix.dropLast(1) + (prefix.last() + token)
                    else -> continue
                }
                // A strict `<` keeps the first split found on a tie, the one whose last word
                // is longest.
                val current = best[i]
                // Only strictly fewer words replace a split, so with j rising the earliest j,
                // which has the longest last word, is kept on ties.
                if (current == null || words.size < current.size) best[i] = words
            }
        }
        // No split at all leaves the whole token as a single word.
        return best[n] ?: listOf(lower)
    }

    /**
     * Spellings that capitalizing the first letter alone would get wrong; every other word is only
     * capitalized.
     */
    private val SPELLINGS: Map<String, String> = mapOf(
        "junit" to "JUnit",
    )

    // The words a separator-free token may be split into.
    private val WORDS: Set<String> = (
        """
        access adapter agent all analysis android annotation annotations api app archive asm aspect
        async auth auto autoconfigure aws base bean beans bind binding bom boot bridge buddy build
        bundle byte bytecode cache caffeine cbor checker classic cli client cloud codec collections
        common commons compat compiler compress config configuration connector console container context
        core coroutines crypto csv daemon data database databind datatype date debug default dependency
        embed embeddable empty engine error event events exec expression extension extensions failure
        fast file filter finder format framework future gson guava guice handler hamcrest http httpclient
        httpcore impl inject instrument integration io jackson jakarta java javax jdbc jdk jetty jmx jni
        joda json jsr jul junit jupiter jvm kotlin kotlinx lang launcher lib library listenable log
        logback logging lombok loader management mapper math maven messaging metrics micrometer mock
        mockito model module modules native net netty nio objenesis observation okhttp okio opentest
        opentelemetry orm osgi params parent parser path persistence platform plugin pool prone protobuf
        protocol provider proxy qual query reactive reactor reflect reflection reporting resolver rest
        runtime scala schema script sdk security serialization server service servlet simple slf4j
        snakeyaml spi spring sql starter std stream streams support test testing text time tomcat tools
        transport type types util utils validation validator web webmvc websocket xml
        yaml
        """.trimIndent().split(Regex("\\s+"))
    ).toSet()
}
