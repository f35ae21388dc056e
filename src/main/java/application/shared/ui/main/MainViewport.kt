/*
 * Draws the main window from MainComponent's two observable values: an onboarding page while the
 * onboarding flag holds, otherwise four setting switches and a close button. Each switch shows the
 * repository's current value and hands changes to the component. As a result, a switch moves only
 * after the settings value it subscribes to has changed.
 */
package application.shared.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import application.presentation.main.MainComponent
import application.shared.ui.composables.ApplicationIcon
import application.shared.ui.theme.spacing
import application.shared.ui.util.compose.strings

import com.arkivanov.decompose.extensions.compose.subscribeAsState

/** Onboarding until it is finished, then the settings. */
@Composable
fun MainViewport(main: MainComponent) {
    // subscribeAsState recomposes this viewport whenever either value changes.
    val onboarding by main.onboarding.subscribeAsState()
    val settings by main.settings.subscribeAsState()
    val texts = strings.main
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(MaterialTheme.spacing.level4),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.level3),
        ) {
            if (onboarding) {
                ApplicationIcon(64.dp)
                Text(texts.onboardingTitle, style = MaterialTheme.typography.headlineSmall)
                Text(texts.onboardingText)
                // finishOnboarding sets the flag to false, so this recomposes into the settings
                // branch.
                Button(onClick = main::finishOnboarding) { Text(texts.getStarted) }
            } else {
                Text(texts.settingsTitle, style = MaterialTheme.typography.headlineSmall)
                SettingSwitch(texts.dockedToTray, settings.desktopDockedToTray, main::setDesktopDockedToTray)
                SettingSwitch(texts.minimizeToTray, settings.desktopMinimizeToTray, main::setDesktopMinimizeToTray)
                SettingSwitch(texts.closeOnLostFocus, settings.desktopCloseOnLostFocus, main::setDesktopCloseOnLostFocus)
                SettingSwitch(texts.startMinimized, settings.desktopStartMinimized, main::setDesktopStartMinimized)
                // This closes only the main window, through the callback given to MainComponent.
                Button(onClick = main::close) { Text(texts.close) }
            }
        }
    }
}

/**
 * One labelled row per setting; the switch is controlled, taking checked from the caller on each
 * recomposition.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the switch does not need, pushing the switch to
        // the row's end.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
