package application.desktop.main

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * The empty lambda lets kotlin-logging name the logger after this file.
 */
internal val logger = KotlinLogging.logger { }
