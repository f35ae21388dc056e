/*
 * Defines the app's own deep links as a sealed hierarchy of actions, each giving its path and
 * query. A parser maps a path back to an action, and a builder does the reverse. Parsing gives
 * null for an unknown path or for a logged-in link that lacks code or state, and parseKnownAction
 * passes that null on.
 */
package application.deeplinks

import com.motorro.keeplink.deeplink.Action
import com.motorro.keeplink.deeplink.LinkBuilder
import com.motorro.keeplink.deeplink.LinkParser
import com.motorro.keeplink.deeplink.SchemeLinkBuilder
import com.motorro.keeplink.deeplink.SchemeLinkParser
import com.motorro.keeplink.deeplink.Utm

private const val SCHEME = "app.flechette"

/** The app's own links: `app.flechette://<path>?<query>`. */
sealed class AppLink : Action() {
    sealed class Main : AppLink() {
        class Onboarding : Main() {
            override val path = listOf("onboarding")
        }
    }

    /**
     * Auth extends Main, so filtering for Main also matches LoggedIn.
     */
    sealed class Auth : Main() {
        data class LoggedIn(val code: String, val state: String) : Auth() {
            override val path = listOf("auth", "logged-in")
            override val query = listOf("code" to code, "state" to state)
        }
    }

    /**
     * A single object, so every parse of open-link returns the same instance, while Onboarding is
     * created anew each time.
     */
    data object OpenLink : AppLink() {
        override val path = listOf("open-link")
    }

    companion object {
        val PARSER: LinkParser<AppLink> = SchemeLinkParser(SCHEME) { path, query ->
            when (path) {
                listOf("onboarding") -> Main.Onboarding()
                listOf("auth", "logged-in") -> {
                    val code = query["code"]
                    val state = query["state"]
                    // Both parameters are required, e.g. auth/logged-in?code=x without state
                    // parses to null.
                    if (code != null && state != null) Auth.LoggedIn(code, state) else null
                }
                listOf("open-link") -> OpenLink
                else -> null
            }
        }
        val BUILDER: LinkBuilder<AppLink> = SchemeLinkBuilder(SCHEME)
    }
}

val UTM_EMPTY = Utm()

/** The app action of [uri], or null for another scheme or an unknown path. */
fun LinkParser<AppLink>.parseKnownAction(uri: String): AppLink? = parse(uri)?.action
