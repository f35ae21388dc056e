package application.presentation

/**
 * A URL to open: external ones come from the user's clicks, internal ones from the application itself.
 */
data class IncomingUrl(val url: String, val isInternal: Boolean) {
    companion object {
        fun external(url: String) = IncomingUrl(url, isInternal = false)
        fun internal(url: String) = IncomingUrl(url, isInternal = true)
    }
}
