package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.room.Entity
import app.billing.EntitlementRule

/**
 * The ad-free product auto_redial_no_ads_2.
 */
@Entity(tableName = "auto_redial_no_ads_2")
data class AutoRedialEntitlement(val entitled: Boolean) : EntitlementRule()
