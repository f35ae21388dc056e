/*
 * Provides the app's light and dark Material color schemes, which differ only in primary and
 * secondary colors. It also provides fixed spacing and elevation values, reached through
 * extensions on MaterialTheme and ColorScheme. The extensions always return the same objects,
 * whatever theme or scheme is active.
 */
package application.shared.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import application.core.settings.UiMode

/**
 * All roles other than primary and secondary keep the Material 3 defaults of the chosen light or
 * dark scheme.
 */
fun defaultAppColorScheme(dark: Boolean): ColorScheme =
    if (dark) {
        darkColorScheme(primary = Color(0xFFFFB68F), secondary = Color(0xFFE5BFAC))
    } else {
        lightColorScheme(primary = Color(0xFF9A4600), secondary = Color(0xFF765848))
    }

object LogoColors {
    /** Mid gray (70 % lightness), visible on light and dark surfaces. */
    val gray_0d7 = Color(0xFFB3B3B3)
}

val ColorScheme.logo: LogoColors get() = LogoColors

object Spacing {
    val level2 = 8.dp
    val level3 = 12.dp
    val level4 = 16.dp
    val level5 = 24.dp
}

/**
 * This is a plain getter, not a composition local, so spacing cannot be overridden for a subtree.
 */
val MaterialTheme.spacing: Spacing get() = Spacing

object TonalElevation {
    val level0 = 0.dp
}

val MaterialTheme.tonalElevation: TonalElevation get() = TonalElevation

/**
 * Returns only Dark or Light, following the system's dark theme setting.
 */
@Composable
fun platformUiMode(): UiMode = if (isSystemInDarkTheme()) UiMode.Dark else UiMode.Light
