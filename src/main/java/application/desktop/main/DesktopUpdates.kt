/*
 * Wraps an optional software update controller to report the running version, ask the repository
 * whether a newer release exists, and open the update UI where the platform allows it.
 * Construction logs the version, the repository and the update availability. Unless the download
 * URL points at the release host, construction also replaces the process-wide default HTTPS socket
 * factory, which affects every later HttpsURLConnection. Each member copes with a null controller
 * by falling back to the built-in version or by returning null or false.
 */
package application.desktop.main

import application.shared.desktop.platform.conveyorProperties

import dev.hydraulic.conveyor.control.SoftwareUpdateController
import dev.hydraulic.conveyor.control.SoftwareUpdateController.Availability
import dev.hydraulic.conveyor.control.SoftwareUpdateController.UpdateCheckException

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments

import javax.net.ssl.HttpsURLConnection

import services.client.StagingSslSettings

internal val logger = KotlinLogging.logger { }

class DesktopUpdates(private val controller: SoftwareUpdateController? = SoftwareUpdateController.getInstance()) {
    companion object {
        @JvmStatic
        fun getDownloadUrl(): String? {
            return conveyorProperties?.appRepositoryUrl?.let {
                URLBuilder(it).apply { appendPathSegments("download.html") }.buildString()
            }
        }
    }

    init {
        logger.info { buildString {
            append("Current version ${currentVersion} - ")
            append("Repository ${conveyorProperties?.appRepositoryUrl} - ")
            append("Update application is ")
            append(
                when (controller?.canTriggerUpdateCheckUI()) {
                    Availability.AVAILABLE -> "possible"
                    Availability.UNIMPLEMENTED -> "unavailable on this platform"
                    Availability.UNSUPPORTED_PACKAGE_TYPE -> "unavailable for this packaging"
                    Availability.NON_GUI_APP -> "unavailable for non-gui apps"
                    Availability.OTHER -> "unavailable for unknown reason"
                    null -> "unavailable"
                }
            )
        } }

        // `!= true` also matches a null URL, so the staging factory is installed when there are no
        // conveyor properties too.
        if (getDownloadUrl()?.contains("downloads.vendor.example") != true) {
            // Not the release download host: use the staging SSL socket factory
            HttpsURLConnection.setDefaultSSLSocketFactory(StagingSslSettings.sslContext.socketFactory)
        }
    }

    val currentVersion
        get() = controller?.currentVersion?.version ?: applicationVersion
    val canTriggerUpdateUi
        get() = controller?.canTriggerUpdateCheckUI() == Availability.AVAILABLE

    /**
     * Returns the remote version string only when it compares strictly greater than the installed
     * one. Returns null when versions are equal or older, when nothing is available, or when the
     * check throws.
     */
    fun queryAvailableUpdateVersion(): String? = try {
        val remoteVersion = controller?.currentVersionFromRepository
        if (remoteVersion == null) {
            logger.info { "No remote version available" }
            null
        } else if (remoteVersion.compareTo(controller?.currentVersion) > 0) {
            logger.info { "Update from ${currentVersion} to ${remoteVersion.version} available!" }
            remoteVersion.version
        } else {
            logger.info { "Current version is the latest ($currentVersion)" }
            null
        }
    } catch (e: UpdateCheckException) {
        logger.warn { "Unable to check for updates: ${e.message}" }
        null
    }
    fun startUpdateProcess() {
        // Triggers the update UI only when availability is AVAILABLE, so this call does nothing on
        // unsupported platforms or packaging.
        if (canTriggerUpdateUi) {
            controller?.triggerUpdateCheckUI()
        }
    }
}
