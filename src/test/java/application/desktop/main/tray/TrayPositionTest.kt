/*
 * Checks that calculateDockedWindowPosition keeps a 300 by 200 window inside the default screen
 * minus its insets, taking screen pixels as dp.
 */
package application.desktop.main.tray

import androidx.compose.ui.unit.*
import androidx.compose.ui.window.WindowPosition
import java.awt.*
import kotlin.test.*

class TrayPositionTest {
    @Test
    fun dockedWindowStaysInsideUsableScreen() {
        val cfg = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val b = cfg.bounds
        val i = Toolkit.getDefaultToolkit().getScreenInsets(cfg)
        val l = b.x + i.left
        val t = b.y + i.top
        val r = b.x + b.width - i.right
        val bottom = b.y + b.height - i.bottom
        fun at(x: Int, y: Int) = calculateDockedWindowPosition(Point(x, y), DpSize(300.dp, 200.dp))
        // A point at the usable bottom-right corner puts the window's corner there, and points
        // beyond the top-left are clamped to it.
        assertEquals(WindowPosition((r - 300).dp, (bottom - 200).dp), at(r - 1, bottom - 1))
        assertEquals(WindowPosition(l.dp, t.dp), at(l, t))
        assertEquals(WindowPosition(l.dp, t.dp), at(l - 500, t - 500))
    }
}
