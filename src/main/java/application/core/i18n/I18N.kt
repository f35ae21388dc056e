/*
 * Defines the user-facing text as groups of English defaults collected in Strings; I18N exposes
 * one Strings instance built when it is constructed.
 */
package application.core.i18n

import application.core.settings.UserSettingsRepository

class OpenLinkStrings(
    val openLink: String = "Open link",
    val openWith: String = "Open with",
    val noBrowser: String = "No browser installed",
    val cancel: String = "Cancel",
)

class MainStrings(
    val onboardingTitle: String = "Welcome to Flechette",
    val onboardingText: String = "Flechette opens each link you click in the browser you pick.",
    val getStarted: String = "Get started",
    val settingsTitle: String = "Settings",
    val dockedToTray: String = "Docked to tray",
    val minimizeToTray: String = "Minimize to tray",
    val closeOnLostFocus: String = "Close on lost focus",
    val startMinimized: String = "Start minimized",
    val close: String = "Close",
)

class UpdateStrings(
    val available: (String) -> String = { "Flechette $it is available" },
)

class Strings(
    val openLink: OpenLinkStrings = OpenLinkStrings(),
    val main: MainStrings = MainStrings(),
    val updates: UpdateStrings = UpdateStrings(),
)

/**
 * The user's strings; English is the only language written so far, whatever the language tag.
 */
class I18N(private val userSettingsRepository: UserSettingsRepository) {
    // Created once per I18N, so every reader shares the same strings object.
    val strings: Strings = Strings()
}
