package application.desktop.main.tray

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Toolkit

/**
 * Provide position for a docked window ([dockedWindowSize]) close to user icon position ([iconPos]).
 * The method find the screen (supports more than 1) in which the icon is present and calculate, according to the icon
 * position and the windows size, the two coordinates of the new position.
 */
fun calculateDockedWindowPosition(
    iconPos : Point,
    dockedWindowSize: DpSize
): WindowPosition {
    val localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment()
    // Picks the first screen whose bounds contain the icon; if none does, the default screen is
    // used.
    val iconScreen =
        localGraphicsEnvironment.screenDevices.firstOrNull { it.defaultConfiguration.bounds.contains(iconPos) }
            ?: localGraphicsEnvironment.defaultScreenDevice

    val iconScreenBounds = iconScreen.defaultConfiguration.bounds
    val iconScreenInsets =
        Toolkit.getDefaultToolkit().getScreenInsets(iconScreen.defaultConfiguration)
    // Shrinks the bounds by the insets, such as a taskbar, so the window is placed only in the
    // usable area.
    iconScreenBounds.x += iconScreenInsets.left
    iconScreenBounds.y += iconScreenInsets.top
    iconScreenBounds.width -= iconScreenInsets.left + iconScreenInsets.right
    iconScreenBounds.height -= iconScreenInsets.top + iconScreenInsets.bottom

    var newWindowX = iconPos.x
    var newWindowY = iconPos.y
    // Clamps the icon point into the usable area first, so the edge checks below start from an
    // on-screen anchor.
    if (newWindowY < iconScreenBounds.y) {
        newWindowY = iconScreenBounds.y
    } else if (newWindowY > iconScreenBounds.y + iconScreenBounds.height) {
        newWindowY = iconScreenBounds.y + iconScreenBounds.height
    }

    if (newWindowX < iconScreenBounds.x) {
        newWindowX = iconScreenBounds.x
    } else if (newWindowX > iconScreenBounds.x + iconScreenBounds.width) {
        newWindowX = iconScreenBounds.x + iconScreenBounds.width
    }

    // Shifts the window left to keep its right edge inside the area: area x 0, width 1920, icon x
    // 1900, window width 400 gives x 1520.
    if (newWindowX + dockedWindowSize.width.value.toInt() > iconScreenBounds.x + iconScreenBounds.width) {
        newWindowX = iconScreenBounds.x + iconScreenBounds.width - dockedWindowSize.width.value.toInt()
    }

    // Same shift upward for the bottom edge, so an icon on a bottom taskbar opens the window above
    // it.
    if (newWindowY + dockedWindowSize.height.value.toInt() > iconScreenBounds.y + iconScreenBounds.height) {
        newWindowY = iconScreenBounds.y + iconScreenBounds.height - dockedWindowSize.height.value.toInt()
    }
    return WindowPosition(newWindowX.dp, newWindowY.dp)
}
