package application.core.targets

/**
 * A program links can be opened with; [exec] is its command template (desktop-entry style field codes).
 */
data class LinkTarget(val id: String, val name: String, val exec: String)
