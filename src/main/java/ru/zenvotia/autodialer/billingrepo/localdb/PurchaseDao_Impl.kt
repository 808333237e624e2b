/*
 * Room DAO implementation for purchase_table. It holds its own PurchaseConverter to turn each
 * Purchase into the data column, plus an insert adapter, a delete-by-id adapter and a blocking
 * query that rebuilds CachedPurchase objects. Rows read back get their stored id copied onto the
 * new object, so a later delete by id reaches the right row.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.android.billingclient.api.Purchase

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PurchaseDao_Impl(
    __db: RoomDatabase,
) : PurchaseDao {
    private val __db: RoomDatabase

    private val __converter: PurchaseConverter = PurchaseConverter()

    private val __insertAdapterOfCachedPurchase: EntityInsertAdapter<CachedPurchase>

    private val __deleteAdapterOfCachedPurchase: EntityDeleteOrUpdateAdapter<CachedPurchase>
    init {
        this.__db = __db
        this.__insertAdapterOfCachedPurchase = object : EntityInsertAdapter<CachedPurchase>() {
            // nullif turns an id of 0 into NULL, so a new CachedPurchase receives an
            // autoincremented key while a nonzero id is inserted as given. OR ABORT makes a
            // duplicate id fail.
            protected override fun createQuery(): String =
                    "INSERT OR ABORT INTO `purchase_table` (`data`,`id`) VALUES (?,nullif(?, 0))"

            protected override fun bind(statement: SQLiteStatement, entity: CachedPurchase) {
                statement.bindText(1, __converter.serializePurchase(entity.data))
                statement.bindLong(2, entity.id.toLong())
            }
        }
        this.__deleteAdapterOfCachedPurchase = object : EntityDeleteOrUpdateAdapter<CachedPurchase>()
                {
            // Matches on id alone; a CachedPurchase still holding the default id 0 matches no row,
            // because autoincrement keys start at 1.
            protected override fun createQuery(): String =
                    "DELETE FROM `purchase_table` WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: CachedPurchase) {
                statement.bindLong(1, entity.id.toLong())
            }
        }
    }

    public override fun getAllPurchases(): List<CachedPurchase> {
        val _sql: String = "SELECT * FROM purchase_table"
        // Runs as a read-only access outside a transaction. The statement is closed in finally
        // even when parsing a row throws.
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Throws if the result has no data or id column.
                val _columnIndexOfData: Int = getColumnIndexOrThrow(_stmt, "data")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _result: MutableList<CachedPurchase> = mutableListOf()
                while (_stmt.step()) {
                    val _item: CachedPurchase
                    val _tmpData: Purchase
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfData)
                    _tmpData = __converter.parsePurchase(_tmp)
                    // Rebuilds the Purchase from the stored JSON and signature; id is set
                    // afterwards because it is not a constructor parameter.
                    _item = CachedPurchase(_tmpData)
                    _item.id = _stmt.getLong(_columnIndexOfId).toInt()
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Empty list of required converter classes, read by
         * LocalBillingDb_Impl.getRequiredTypeConverterClasses.
         */
        public fun emptyList(): List<KClass<*>> = kotlin.collections.emptyList()
    }
}
