/*
 * Pairs a URL with a dismiss flag that may be null, so callers must handle three states.
 */
package app.core

data class CBUrl(
    val url: String,
    val shouldDismiss: Boolean?
)
