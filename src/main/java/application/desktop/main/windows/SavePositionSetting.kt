/*
 * Stores a window position in Settings under the given prefix followed by ".position".
 */
package application.desktop.main.windows

import androidx.compose.ui.window.WindowPosition

import com.russhwolf.settings.Settings

internal fun savePositionSetting(settings: Settings, settingsPrefix: String, position: WindowPosition) {
    // Negative or unspecified (NaN) coordinates are not stored
    if (position.x.value >= 0 && position.y.value >= 0) {
        // The x coordinate goes first in the pair and y second.
        settings.setDpPair("${settingsPrefix}.position", position.x to position.y)
    }
}
