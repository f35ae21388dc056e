/*
 * Stores user settings in a key-value store. Each boolean property delegates to Flag, which uses
 * the property name as its key with false as the default, and every write through Flag stores the
 * value and then rebuilds the snapshot held in state. settings exposes that snapshot as an
 * observable value. uiDensity is read with a default of 1 but has no setter here, and the central
 * base URL is written without touching the snapshot.
 */
package application.core.settings

import com.arkivanov.decompose.value.MutableValue
import com.arkivanov.decompose.value.Value
import com.russhwolf.settings.Settings

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

enum class UiMode {
    Light, Dark, Unknown;

    /** An unknown mode is taken as light. */
    fun known(): UiMode = if (this == Unknown) Light else this
}

data class UserSettingsState(
    val desktopDockedToTray: Boolean,
    val desktopMinimizeToTray: Boolean,
    val desktopCloseOnLostFocus: Boolean,
    val desktopStartMinimized: Boolean,
    val uiDensity: Float,
)

/**
 * The user's settings, each stored under its property name; [settings] follows every change.
 */
class UserSettingsRepository(private val store: Settings, val defaultLanguageTag: String) {

    var desktopDockedToTray by Flag()
    var desktopMinimizeToTray by Flag()
    var desktopCloseOnLostFocus by Flag()
    var desktopStartMinimized by Flag()
    var onboardingDone by Flag()

    /**
     * Must stay below the delegated flags: read() goes through their delegates during
     * initialization, and those delegate objects are not created yet for anything declared further
     * down.
     */
    private val state = MutableValue(read())
    val settings: Value<UserSettingsState> = state

    fun setCentralBaseUrl(url: String) {
        store.putString("centralBaseUrl", url)
    }

    private fun read() = UserSettingsState(
        desktopDockedToTray = desktopDockedToTray,
        desktopMinimizeToTray = desktopMinimizeToTray,
        desktopCloseOnLostFocus = desktopCloseOnLostFocus,
        desktopStartMinimized = desktopStartMinimized,
        uiDensity = store.getFloat("uiDensity", 1f),
    )

    private inner class Flag : ReadWriteProperty<Any?, Boolean> {
        // Unset keys read as false, so a fresh store gives false for all five flags.
        override fun getValue(thisRef: Any?, property: KProperty<*>) = store.getBoolean(property.name, false)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            store.putBoolean(property.name, value)
            // Runs for onboardingDone as well, although that flag is not part of the snapshot.
            state.value = read()
        }
    }
}
