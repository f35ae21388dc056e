/*
 * On macOS, makes the app follow the system appearance and installs an AWT open-URI handler that
 * feeds the app's navigation flows. A URI with the app.flechette scheme is emitted to the AppLink
 * emitter when it parses as a known action. Unparsed app.flechette URIs and all other URIs go to
 * the incoming-URL emitter as external URLs. Each emit blocks the handler thread through
 * runBlocking until it returns.
 */
package application.desktop.main.bootstrap

import application.deeplinks.AppLink
import application.deeplinks.parseKnownAction
import application.presentation.IncomingUrl
import application.presentation.util.coroutines.NavFlowEmitter

import io.github.oshai.kotlinlogging.KotlinLogging

import java.awt.Desktop

import kotlinx.coroutines.runBlocking

private val logger = KotlinLogging.logger {}

internal object MacBootstrap {

    @JvmStatic
    fun afterSingleInstanceLock(
        incomingUrlEmitter: NavFlowEmitter<IncomingUrl>,
        appLinkEmitter: NavFlowEmitter<AppLink>,
    ) {
        System.setProperty("apple.awt.application.appearance", "system")

        Desktop.getDesktop().setOpenURIHandler { event ->
            logger.info { "Open URI Handler event: ${event.source} => ${event.uri}" }

            // Handle AppLink inline, as a special case
            if (event.uri?.scheme == "app.flechette") {
                val uriString = event.uri.toASCIIString()
                val appLink = AppLink.PARSER.parseKnownAction(uriString)
                // A null result means no known action matched, so the URI is forwarded rather than
                // dropped.
                if (appLink == null) {
                    logger.warn { "Unknown AppLink '$uriString', handling it as an incoming URI" }
                    runBlocking { incomingUrlEmitter.emit(IncomingUrl.external(uriString)) }
                    return@setOpenURIHandler
                }
                runBlocking { appLinkEmitter.emit(appLink) }
                return@setOpenURIHandler
            }
            // An event without a URI emits nothing.
            event.uri?.toASCIIString()?.let { uri ->
                runBlocking { incomingUrlEmitter.emit(IncomingUrl.external(uri)) }
                return@setOpenURIHandler
            }
        }
    }
}
