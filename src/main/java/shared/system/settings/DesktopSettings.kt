/*
 * Builds a Settings store backed by a properties file, which is loaded once and rewritten in full
 * on each change.
 */
package shared.system.settings

import application.shared.desktop.platform.ApplicationDirectories

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings

import java.util.Properties

/**
 * Settings kept in "<name>.properties" of the configuration directory, written on every change.
 */
fun createDesktopSettings(applicationDirectories: ApplicationDirectories, name: String): Settings {
    val file = applicationDirectories.configurationDirectory.resolve("$name.properties").toFile()
    val properties = Properties()
    // A missing file leaves the store empty, and the first change creates the file.
    if (file.exists()) file.inputStream().use { properties.load(it) }
    return PropertiesSettings(properties) { changed -> file.outputStream().use { changed.store(it, null) } }
}
