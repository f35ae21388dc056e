package application.desktop.main

import io.github.oshai.kotlinlogging.KotlinLogging

internal val logger = KotlinLogging.logger { }
