// A small stand-in of Conveyor's update-control runtime written for this project, holding only what the project calls.
package dev.hydraulic.conveyor.control

import dev.hydraulic.conveyor.control.SoftwareUpdateController.Availability
import dev.hydraulic.conveyor.control.SoftwareUpdateController.UpdateCheckException
import dev.hydraulic.conveyor.control.SoftwareUpdateController.Version

import io.github.oshai.kotlinlogging.KotlinLogging

import java.net.URI
import java.util.Properties

private val logger = KotlinLogging.logger {}

/**
 * Reads the running version from the `app.version`/`app.revision` system properties and the newest one from
 * `<app.repositoryUrl>/metadata.properties`. Found through the ServiceLoader.
 */
class LocalSoftwareUpdateController : SoftwareUpdateController {
    /**
     * This stub only logs, whereas Conveyor's controller shows its update-check UI.
     */
    override fun triggerUpdateCheckUI() {
        logger.info { "The update UI would open now" }
    }

    override fun getCurrentVersion(): Version? = System.getProperty("app.version")?.let {
        LocalVersion(it, System.getProperty("app.revision")?.toIntOrNull() ?: 0)
    }

    override fun getCurrentVersionFromRepository(): Version {
        val repositoryUrl = System.getProperty("app.repositoryUrl") ?: throw UpdateCheckException("app.repositoryUrl is not set")
        val properties = try {
            URI("${repositoryUrl.trimEnd('/')}/metadata.properties").toURL().openStream().use { Properties().apply { load(it) } }
        } catch (e: Exception) {
            throw UpdateCheckException("Cannot read the repository metadata", e)
        }
        val version = properties.getProperty("app.version") ?: throw UpdateCheckException("No app.version in the repository metadata")
        return LocalVersion(version, properties.getProperty("app.revision")?.trim()?.toIntOrNull() ?: 0)
    }

    override fun canTriggerUpdateCheckUI(): Availability =
        if (System.getProperty("app.update-ui") == "true") Availability.AVAILABLE else Availability.UNSUPPORTED_PACKAGE_TYPE

    private class LocalVersion(private val version: String, private val revision: Int) : Version {
        override fun getVersion(): String = version

        override fun getRevision(): Int = revision

        /** Numeric comparison of the dot/dash-separated parts (missing ones count as 0), then the revision. */
        override fun compareTo(other: Version?): Int {
            if (other == null) return 1
            val mine = parts(version)
            val theirs = parts(other.version)
            for (i in 0 until maxOf(mine.size, theirs.size)) {
                val diff = mine.getOrElse(i) { 0 }.compareTo(theirs.getOrElse(i) { 0 })
                if (diff != 0) return diff
            }
            return revision.compareTo(other.revision)
        }

        private fun parts(version: String): List<Long> = version.trim().split('.', '-').map { it.toLongOrNull() ?: 0 }
    }
}
