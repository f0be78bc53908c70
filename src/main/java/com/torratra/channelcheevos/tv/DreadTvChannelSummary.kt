/*
 * Summarizes a channel with all-optional fields and derives a display title.
 */
package com.torratra.channelcheevos.tv

data class DreadTvChannelSummary(
    val slug: String? = null,
    val sourceId: String? = null,
    val displayName: String? = null,
    val currentTitle: String? = null,
    val currentItemTitle: String? = null
) {
    /**
     * Prefers currentItemTitle, then currentTitle, skipping null or blank; a blank item title with
     * "News" gives "News", and both missing gives "Live now".
     */
    val nowPlayingTitle: String
        get() = currentItemTitle?.takeIf { it.isNotBlank() }
            ?: currentTitle?.takeIf { it.isNotBlank() }
            ?: "Live now"
}
