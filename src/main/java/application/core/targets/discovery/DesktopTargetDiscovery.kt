/*
 * Finds browsers for each OS: on Linux, desktop entries in the user and XDG data directories; on
 * macOS, app bundles whose Info.plist mentions http; on Windows, StartMenuInternet registry
 * clients. Results are deduplicated by id, keeping the first one, then sorted by name. Every
 * source skips an unreadable or failing entry instead of aborting the whole discovery.
 * desktopFileId, parseDesktopEntry and isHttpHandlerPlist are pure text helpers kept apart from
 * the file and registry access.
 */
package application.core.targets.discovery

import application.core.system.linux.userFreedesktopDesktopBaseDir
import application.core.targets.LinkTarget
import application.shared.desktop.platform.ApplicationDirectories

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

import java.io.File

import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS

/**
 * Finds the installed browsers (programs handling http/https links), except this application, sorted by name.
 */
class DesktopTargetDiscovery(val appName: String, val applicationDirectories: ApplicationDirectories) {

    /**
     * distinctBy keeps the first target for each id; on Windows an HKEY_CURRENT_USER client
     * therefore hides a key with the same name under HKEY_LOCAL_MACHINE.
     */
    fun discover(): List<LinkTarget> = when (currentDesktopOS) {
        DesktopOS.Linux -> discoverLinux()
        DesktopOS.Mac -> discoverMac()
        DesktopOS.Windows -> discoverWindows()
    }.distinctBy { it.id }.sortedBy { it.name }

    private fun discoverLinux(): List<LinkTarget> {
        // Empty segments, as in "a::b", are skipped by the filter below.
        val dataDirs = System.getenv("XDG_DATA_DIRS")?.takeIf { it.isNotBlank() } ?: "/usr/local/share:/usr/share"
        // The user's directory comes first, so its entries take priority over system ones.
        val baseDirs = listOf(userFreedesktopDesktopBaseDir) +
            dataDirs.split(':').filter { it.isNotBlank() }.map { File(it, "applications") }
        // The first file with a given desktop file id wins, even when it is hidden.
        val files = LinkedHashMap<String, File>()
        baseDirs.forEach { base ->
            base.walk().filter { it.isFile && it.name.endsWith(".desktop") }.forEach {
                // putIfAbsent keeps the earliest file per id, e.g.
                // ~/.local/share/applications/firefox.desktop shadows
                // /usr/share/applications/firefox.desktop, and kde/okular.desktop below a base
                // gets the id kde-okular.desktop.
                files.putIfAbsent(desktopFileId(base, it), it)
            }
        }
        // A file that cannot be read or parsed is dropped rather than failing discovery.
        return files.mapNotNull { (id, file) ->
            runCatching { parseDesktopEntry(id, file.readText(), appName) }.getOrNull()
        }
    }

    /**
     * Only top-level bundles in the two Applications folders are checked. The bundle path serves
     * both as the id and as the quoted argument to open -a, and %u is later replaced by the url.
     */
    private fun discoverMac(): List<LinkTarget> =
        listOf(File("/Applications"), File(System.getProperty("user.home"), "Applications"))
            .flatMap { it.listFiles()?.toList().orEmpty() }
            .filter { it.name.endsWith(".app") && it.nameWithoutExtension != appName }
            .filter { bundle ->
                runCatching { isHttpHandlerPlist(File(bundle, "Contents/Info.plist").readText()) }.getOrDefault(false)
            }
            .map { LinkTarget(it.absolutePath, it.nameWithoutExtension, "open -a \"${it.absolutePath}\" %u") }

    /**
     * A client needs a non-blank default value as its name and a non-blank open command. That
     * command becomes exec unchanged, so buildCommand appends the url unless it holds a url field
     * code.
     */
    private fun discoverWindows(): List<LinkTarget> =
        listOf(WinReg.HKEY_CURRENT_USER, WinReg.HKEY_LOCAL_MACHINE).flatMap { root ->
            val clients = "SOFTWARE\\Clients\\StartMenuInternet"
            // A missing StartMenuInternet key under either root gives no clients instead of an
            // error.
            runCatching { Advapi32Util.registryGetKeys(root, clients).toList() }.getOrDefault(emptyList()).mapNotNull { key ->
                runCatching {
                    // An empty value name reads the key's default value.
                    val name = Advapi32Util.registryGetStringValue(root, "$clients\\$key", "")
                    val exec = Advapi32Util.registryGetStringValue(root, "$clients\\$key\\shell\\open\\command", "")
                    LinkTarget(key, name, exec).takeIf { name.isNotBlank() && exec.isNotBlank() && name != appName }
                }.getOrNull()
            }
        }
}

/** Desktop file id: the path below the applications directory, with `/` turned into `-`. */
internal fun desktopFileId(baseDir: File, file: File): String =
    file.relativeTo(baseDir).invariantSeparatorsPath.replace('/', '-')

/**
 * Reads the `[Desktop Entry]` group of a desktop file; a target when it handles http/https links, is neither
 * hidden nor NoDisplay, has a Name other than [appName] and an Exec.
 */
internal fun parseDesktopEntry(id: String, text: String, appName: String): LinkTarget? {
    // Only the first value of each key in [Desktop Entry] is kept. Other groups, such as desktop
    // actions, are ignored, and localized keys like Name[de] stay separate from Name.
    val entry = HashMap<String, String>()
    var group: String? = null
    text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
        if (line.startsWith("[") && line.endsWith("]")) {
            group = line.substring(1, line.length - 1)
        } else if (group == "Desktop Entry" && '=' in line) {
            // Splits at the first '=', so "Exec=env A=1 app %u" gives key Exec and value "env A=1
            // app %u".
            entry.putIfAbsent(line.substringBefore('=').trim(), line.substringAfter('=').trim())
        }
    }
    // A trailing ';' yields an empty element, which matches no mime type.
    val mimeTypes = entry["MimeType"].orEmpty().split(';').map { it.trim() }
    val name = entry["Name"]
    val exec = entry["Exec"]
    return when {
        "x-scheme-handler/http" !in mimeTypes && "x-scheme-handler/https" !in mimeTypes -> null
        // Only the exact text "true" counts, so "True" or "1" does not hide an entry.
        entry["Hidden"] == "true" || entry["NoDisplay"] == "true" -> null
        name.isNullOrEmpty() || name == appName || exec.isNullOrEmpty() -> null
        else -> LinkTarget(id, name, exec)
    }
}

/** Whether an (XML) Info.plist declares the http URL scheme. */
internal fun isHttpHandlerPlist(text: String): Boolean = "<string>http</string>" in text
