package application.core.openlink

import application.core.targets.LinkTarget

import java.lang.ProcessBuilder.Redirect

fun interface UrlOpener {
    fun open(url: String)
}

class DesktopUrlOpenerFactory {

    /** Opens urls by starting the target's command; its output is discarded. */
    fun create(target: LinkTarget): UrlOpener = UrlOpener { url ->
        ProcessBuilder(buildCommand(target.exec, url))
            .redirectOutput(Redirect.DISCARD)
            .redirectError(Redirect.DISCARD)
            .start()
    }
}

/**
 * Splits [exec] like a desktop-entry Exec (double quotes, backslash escapes of `"`, `` ` ``, `$`, `\` inside quotes),
 * puts [url] in place of `%u %U %f %F %1`, drops other `%x` field codes and turns `%%` into `%`.
 * The url is appended when no url code was present.
 */
internal fun buildCommand(exec: String, url: String): List<String> {
    val tokens = mutableListOf<String>()
    val current = StringBuilder()
    var inToken = false
    var quoted = false
    var i = 0
    while (i < exec.length) {
        val c = exec[i]
        when {
            quoted && c == '\\' && i + 1 < exec.length && exec[i + 1] in "\"`$\\" -> current.append(exec[++i])
            c == '"' -> {
                quoted = !quoted
                inToken = true
            }
            !quoted && c.isWhitespace() -> if (inToken) {
                tokens += current.toString()
                current.clear()
                inToken = false
            }
            else -> {
                current.append(c)
                inToken = true
            }
        }
        i++
    }
    if (inToken) tokens += current.toString()

    var hasUrl = false
    val command = tokens.mapNotNull { token ->
        val arg = StringBuilder()
        var j = 0
        while (j < token.length) {
            if (token[j] == '%' && j + 1 < token.length) {
                when (token[++j]) {
                    '%' -> arg.append('%')
                    'u', 'U', 'f', 'F', '1' -> {
                        arg.append(url)
                        hasUrl = true
                    }
                }
            } else {
                arg.append(token[j])
            }
            j++
        }
        // A token made only of dropped field codes disappears; an explicit "" stays.
        arg.toString().takeUnless { it.isEmpty() && token.isNotEmpty() }
    }
    return if (hasUrl) command else command + url
}
