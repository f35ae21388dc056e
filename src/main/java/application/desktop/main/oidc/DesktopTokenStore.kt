/*
 * Carries a Settings instance as a public property and defines no behavior of its own.
 */
package application.desktop.main.oidc

import com.russhwolf.settings.Settings

class DesktopTokenStore(val settings: Settings)
