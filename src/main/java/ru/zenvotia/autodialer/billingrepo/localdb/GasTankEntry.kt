/*
 * Room entity for the gas_tank table, holding one level value.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.room.Entity
import app.billing.EntitlementRule

@Entity(tableName = "gas_tank")
data class GasTankEntry(val level: Int) : EntitlementRule()
