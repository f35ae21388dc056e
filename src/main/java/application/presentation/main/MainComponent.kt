/*
 * Tracks whether the main window shows onboarding, driven by the startup navigation value, and
 * forwards desktop setting changes to the user settings repository. The onboarding flag starts
 * from the pending startup link and then follows each later emit. Finishing onboarding writes the
 * done flag, clears the pending link and hides onboarding at once.
 */
package application.presentation.main

import application.core.settings.UserSettingsRepository
import application.core.settings.UserSettingsState
import application.deeplinks.AppLink
import application.presentation.util.coroutines.NavFlow

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.value.MutableValue
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * The onboarding, while the startup navigation holds it, and then the desktop settings.
 */
class MainComponent(
    componentContext: ComponentContext,
    private val startupNavFlow: NavFlow<AppLink>,
    private val userSettingsRepository: UserSettingsRepository,
    private val closeMainWindow: () -> Unit,
) : ComponentContext by componentContext {

    /**
     * Seeded from the pending value because updates only delivers emits made after collection
     * starts.
     */
    private val onboardingState = MutableValue(startupNavFlow.value is AppLink.Main.Onboarding)
    val onboarding: Value<Boolean> = onboardingState
    val settings: Value<UserSettingsState> = userSettingsRepository.settings

    init {
        // UNDISPATCHED subscribes during construction, so an emit made right after the constructor
        // returns is not missed.
        coroutineScope().launch(start = CoroutineStart.UNDISPATCHED) {
            startupNavFlow.updates.collect { onboardingState.value = it is AppLink.Main.Onboarding }
        }
    }

    /**
     * After clear the pending value is null, and updates drops nulls, so the collector never sees
     * it; that is why the flag is set to false by hand at the end.
     */
    fun finishOnboarding() {
        userSettingsRepository.onboardingDone = true
        startupNavFlow.clear()
        onboardingState.value = false
    }

    /**
     * Each setter writes straight to the repository; the switches show the change only once it
     * comes back through settings.
     */
    fun setDesktopDockedToTray(value: Boolean) {
        userSettingsRepository.desktopDockedToTray = value
    }

    fun setDesktopMinimizeToTray(value: Boolean) {
        userSettingsRepository.desktopMinimizeToTray = value
    }

    fun setDesktopCloseOnLostFocus(value: Boolean) {
        userSettingsRepository.desktopCloseOnLostFocus = value
    }

    fun setDesktopStartMinimized(value: Boolean) {
        userSettingsRepository.desktopStartMinimized = value
    }

    fun close() = closeMainWindow()
}
