/*
 * Resolves the per-user XDG applications directory on each read, falling back when XDG_DATA_HOME
 * is unset or blank, and creates it as a side effect.
 */
package application.core.system.linux

import java.io.File

/** `$XDG_DATA_HOME/applications` (default `~/.local/share/applications`), created if missing. */
val userFreedesktopDesktopBaseDir: File
    get() {
        val dataHome = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
            ?: "${System.getProperty("user.home")}/.local/share"
        return File(dataHome, "applications").apply { mkdirs() }
    }
