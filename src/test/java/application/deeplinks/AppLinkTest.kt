/*
 * Checks that AppLink values survive building and then parsing as app.flechette links, and that
 * other strings parse to null.
 */
package application.deeplinks

import com.motorro.keeplink.deeplink.DeepLink
import kotlin.test.*

class AppLinkTest {
    private fun build(a: AppLink) = AppLink.BUILDER.build(DeepLink(a, UTM_EMPTY))
    private fun parse(s: String) = AppLink.PARSER.parseKnownAction(s)

    @Test
    fun linksRoundTrip() {
        // Spaces, ampersands, slashes, accents, plus signs and percent signs check that query
        // values are encoded and decoded intact.
        val loggedIn = AppLink.Auth.LoggedIn("a b&c=d/é+%", "x?y#z")
        assertEquals(loggedIn, parse(build(loggedIn)))
        assertEquals("app.flechette://onboarding", build(AppLink.Main.Onboarding()))
        assertIs<AppLink.Main.Onboarding>(parse("app.flechette://onboarding"))
        assertEquals(AppLink.OpenLink, parse(build(AppLink.OpenLink)))
        // The order of query parameters does not matter, and an extra utm_source parameter does
        // not stop the parse.
        assertEquals(AppLink.Auth.LoggedIn("1", "2"), parse("app.flechette://auth/logged-in?state=2&code=1&utm_source=x"))
    }

    @Test
    fun otherLinksAreNotActions() {
        listOf(
            "https://example.org/onboarding", "app.flechette://nonsense", "app.flechette://auth/logged-in?code=1",
            "app.flechette://a b", "",
        ).forEach { assertNull(parse(it), it) }
    }
}
