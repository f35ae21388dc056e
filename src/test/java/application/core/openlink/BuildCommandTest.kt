/*
 * Checks how buildCommand splits desktop Exec lines into arguments, substitutes the URL and
 * handles quoting.
 */
package application.core.openlink

import kotlin.test.*

class BuildCommandTest {
    private val u = "https://example.org/a?b=c&d"

    // Each Exec string doubles as the failure message.
    private fun check(vararg cases: Pair<String, List<String>>) =
        cases.forEach { (exec, cmd) -> assertEquals(cmd, buildCommand(exec, u), exec) }

    // An Exec line with no URL field code still gets the URL appended, %i, %c and %k are dropped,
    // and %% becomes a literal percent sign.
    @Test
    fun fieldCodes() = check(
        "firefox %u" to listOf("firefox", u),
        "chrome --new-window %U" to listOf("chrome", "--new-window", u),
        "app %i %c %k --url=%f" to listOf("app", "--url=$u"),
        "echo 100%% %F" to listOf("echo", "100%", u),
        "browser --private" to listOf("browser", "--private", u),
    )

    @Test
    fun quotedArgs() = check(
        "\"/opt/My App/run\" \"a b\" \"\" %u" to listOf("/opt/My App/run", "a b", "", u),
        "sh -c \"say \\\"hi\\\" \\\$H \\`x\\` \\\\ \\q\" %u" to listOf("sh", "-c", "say \"hi\" \$H `x` \\ \\q", u),
        "\"C:\\Program Files\\Chrome\\chrome.exe\" -- \"%1\"" to listOf("C:\\Program Files\\Chrome\\chrome.exe", "--", u),
    )
}
