/*
 * Small shared building blocks: the app icon drawn from the vector drawable at a square size, and
 * text in the theme's large label style.
 */
package application.shared.ui.composables

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.painterResource

import application.shared.generated.resources.Res
import application.shared.generated.resources.icon_vector

/**
 * contentDescription is null, so the icon is treated as decorative. The size is appended after any
 * modifier the caller passes.
 */
@Composable
fun ApplicationIcon(size: Dp, modifier: Modifier = Modifier) {
    Image(painterResource(Res.drawable.icon_vector), contentDescription = null, modifier = modifier.size(size))
}

@Composable
fun LabelLarge(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.labelLarge)
}
