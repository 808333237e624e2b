/*
 * Room entity for the gold_status table, holding one entitled flag.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.room.Entity
import app.billing.EntitlementRule

@Entity(tableName = "gold_status")
data class GoldStatusEntitlement(val entitled: Boolean) : EntitlementRule()
