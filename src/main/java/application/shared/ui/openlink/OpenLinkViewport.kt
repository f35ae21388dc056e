/*
 * Renders the open-link window from OpenLinkComponent's state: a title, the pending URL when there
 * is one, a scrollable list with one full-width button per stored target, and a cancel button.
 * Picking a target calls open, which opens the URL and closes the window. Cancel only closes the
 * window.
 */
package application.shared.ui.openlink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import application.presentation.openlink.OpenLinkComponent
import application.shared.ui.composables.LabelLarge
import application.shared.ui.theme.spacing
import application.shared.ui.util.compose.strings

import com.arkivanov.decompose.extensions.compose.subscribeAsState

/** The link and one button per browser to open it with. */
@Composable
fun OpenLinkViewport(openLink: OpenLinkComponent) {
    val state by openLink.state.subscribeAsState()
    val texts = strings.openLink
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(MaterialTheme.spacing.level4),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.level2),
        ) {
            Text(texts.openLink, style = MaterialTheme.typography.titleMedium)
            state.url?.let {
                // Long URLs are cut to two lines with an ellipsis, so the URL cannot push the
                // target list off the window.
                Text(it.url, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            LabelLarge(texts.openWith)
            // With no targets this message shows; the empty list column below still takes the
            // leftover height.
            if (state.targets.isEmpty()) Text(texts.noBrowser)
            // weight(1f) gives the list whatever height the other rows leave, so the cancel button
            // stays in view while the list scrolls.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                state.targets.forEach { target ->
                    OutlinedButton(onClick = { openLink.open(target) }, Modifier.fillMaxWidth()) { Text(target.name) }
                }
            }
            // The cancel button is aligned to the column's end, which is the right side in
            // left-to-right layouts.
            TextButton(onClick = openLink::close, Modifier.align(Alignment.End)) { Text(texts.cancel) }
        }
    }
}
