/*
 * Holds composition locals for localized strings and the viewport size. Reading either one without
 * a provider above it throws, so the content must first be wrapped in ProvideViewportSizeInfo or
 * in a LocalStrings provider.
 */
package application.shared.ui.util.compose

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.DpSize

import application.core.i18n.Strings

val LocalStrings = staticCompositionLocalOf<Strings> { error("No strings") }

val strings: Strings
    @Composable get() = LocalStrings.current

/** Size of the enclosing viewport (window content), set by [ProvideViewportSizeInfo]. */
val LocalViewportSize = compositionLocalOf<DpSize> { error("No viewport size") }

@Composable
fun ProvideViewportSizeInfo(content: @Composable () -> Unit) {
    BoxWithConstraints {
        // The size comes from the box's incoming maximum constraints, not from the window itself.
        CompositionLocalProvider(LocalViewportSize provides DpSize(maxWidth, maxHeight), content = content)
    }
}
