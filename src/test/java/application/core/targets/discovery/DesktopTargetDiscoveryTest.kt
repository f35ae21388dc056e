/*
 * Checks which desktop entries parseDesktopEntry accepts as link targets, and how desktopFileId
 * names nested files.
 */
package application.core.targets.discovery

import application.core.targets.LinkTarget
import java.io.File
import kotlin.test.*

class DesktopTargetDiscoveryTest {
    private val http = "MimeType=text/html;x-scheme-handler/http;"
    private val b = LinkTarget("b.desktop", "B", "b %u")

    private fun parse(text: String) = parseDesktopEntry("b.desktop", text, "Flechette")
    // Surrounds the given lines with a header, Name=B and Exec=b %u, so each case differs only in
    // its own lines.
    private fun entry(vararg lines: String) =
        parse((listOf("# c", "[Desktop Entry]") + lines + listOf("Name=B", "Exec=b %u")).joinToString("\n"))

    @Test
    fun keepsVisibleHttpHandlersOnly() {
        assertEquals(b, entry(http))
        assertEquals(b, entry("MimeType=x-scheme-handler/https"))
        // Each of these must yield null: no MimeType or only a non-http one, Hidden, NoDisplay, an
        // extra empty Exec, or a Name equal to Flechette.
        listOf(
            arrayOf(), arrayOf("MimeType=text/html;x-scheme-handler/mailto"), arrayOf(http, "Hidden=true"),
            arrayOf(http, "NoDisplay=true"), arrayOf(http, "Exec="), arrayOf(http, "Name=Flechette"),
        ).forEach { assertNull(entry(*it), it.joinToString()) }
    }

    @Test
    fun readsOnlyDesktopEntryGroup() {
        assertNull(parse("[Desktop Action new]\n$http\n[Desktop Entry]\nName=B\nExec=b %u"))
        assertEquals(b, parse("[Desktop Entry]\n$http\nName=B\nExec=b %u\n[Desktop Action new]\nHidden=true"))
        // Relative path segments are joined with dashes, so kde4/konq.desktop gives
        // kde4-konq.desktop.
        assertEquals("kde4-konq.desktop", desktopFileId(File("/s/applications"), File("/s/applications/kde4/konq.desktop")))
    }
}
