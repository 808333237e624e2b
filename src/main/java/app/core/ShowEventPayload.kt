/*
 * Show event whose payload carries only CB_ERROR; a null errorString is sent as an empty string,
 * and auctionId and impressionIds are left out.
 */
package app.core

data class ShowEventPayload(
    val auctionId: String,
    val impressionIds: List<String>,
    val errorString: String?
) : IdentifiedEvent() {
    override val payload: Map<String, String>
        get() = mapOf("CB_ERROR" to (errorString ?: ""))
}
