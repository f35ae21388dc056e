package application.desktop.main.windows

import androidx.compose.ui.unit.DpSize

import com.russhwolf.settings.Settings

internal fun saveSizeSetting(settings: Settings, settingsPrefix: String, size: DpSize) {
    // Negative or unspecified (NaN) dimensions are not stored
    if (size.width.value >= 0 && size.height.value >= 0) {
        // A rejected size leaves any earlier "<prefix>.size" value untouched.
        settings.setDpPair("${settingsPrefix}.size", size.width to size.height)
    }
}
