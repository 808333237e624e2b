package app.billing

import androidx.room.PrimaryKey

/**
 * Base of the entitlements cached in LocalBillingDb: each table keeps one row, under id 1 unless
 * the row read back says otherwise.
 */
abstract class EntitlementRule {
    @PrimaryKey
    var id: Int = 1
}
