package app.billing

/**
 * Products that are no longer sold but still count as a premium purchase: the gold subscriptions
 * that BillingRepository still names but no longer queries.
 */
object LegacySkus {
    fun all(): List<String> = listOf("gold_monthly", "gold_yearly")
}
