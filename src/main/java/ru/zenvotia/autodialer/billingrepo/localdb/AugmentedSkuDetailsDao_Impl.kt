/*
 * Stores and reads AugmentedSkuDetails rows in a Room database, with one table column per
 * constructor argument of the entity. Writes go through one INSERT OR REPLACE adapter inside
 * blocking write transactions on the calling thread, and findByProduct does a blocking read-only
 * lookup. The two observe methods return LiveData that runs its query when observed and again
 * whenever Room's invalidation tracker reports a change to the AugmentedSkuDetails table. An
 * insert made through this class therefore reaches subscribers without extra calls. Each read maps
 * rows the same way: indexes looked up by name, 0/1 turned into Boolean, SQL NULL into Kotlin
 * null.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.lifecycle.LiveData
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import com.android.billingclient.api.ProductDetails
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AugmentedSkuDetailsDao_Impl(
  __db: RoomDatabase,
) : AugmentedSkuDetailsDao {
  /**
   * The database that every query and write in this class runs against; performBlocking and the
   * invalidation tracker both come from it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertDetails call.
   */
  private val __insertAdapterOfAugmentedSkuDetails: EntityInsertAdapter<AugmentedSkuDetails>
  init {
    this.__db = __db
    this.__insertAdapterOfAugmentedSkuDetails = object : EntityInsertAdapter<AugmentedSkuDetails>() {
      // OR REPLACE means a row clashing on a unique or primary key is deleted and the new one
      // written, so inserting again for the same key updates it instead of failing. Placeholders 1
      // to 8 follow the column order listed here, and bind must keep that order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `AugmentedSkuDetails` (`canPurchase`,`product`,`type`,`price`,`title`,`description`,`token`,`offerDet`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AugmentedSkuDetails) {
        // SQLite has no boolean column type, so canPurchase is stored as 1 for true and 0 for
        // false.
        val _tmp: Int = if (entity.canPurchase) 1 else 0
        statement.bindLong(1, _tmp.toLong())
        // product is bound without a null check because the entity field is non-nullable; the
        // other columns below bind SQL NULL when their field is null.
        statement.bindText(2, entity.product)
        val _tmpType: String? = entity.type
        if (_tmpType == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpType)
        }
        val _tmpPrice: String? = entity.price
        if (_tmpPrice == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPrice)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTitle)
        }
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDescription)
        }
        val _tmpToken: String? = entity.token
        if (_tmpToken == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpToken)
        }
        val _tmpOfferDet: String? = entity.offerDet
        if (_tmpOfferDet == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpOfferDet)
        }
      }
    }
  }

  public override fun insertDetails(augmentedSkuDetails: AugmentedSkuDetails) {
    // With isReadOnly false and inTransaction true, the insert runs in a write transaction and
    // blocks the calling thread until it finishes.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfAugmentedSkuDetails.insert(_connection, augmentedSkuDetails)
    }
  }

  public override fun observeSubscriptions(): LiveData<List<AugmentedSkuDetails>> {
    // Selects only rows whose type is exactly 'subs'; a row with a NULL type never matches.
    val _sql: String = "SELECT * FROM AugmentedSkuDetails WHERE type = 'subs'"
    // The table name list is what the invalidation tracker watches: a write to AugmentedSkuDetails
    // makes any active observer re-run this block and receive a new list. The false argument runs
    // the query outside a transaction.
    return __db.invalidationTracker.createLiveData(arrayOf("AugmentedSkuDetails"), false, { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by column name on each run, so the SELECT * column order does not
        // matter, and a missing column throws rather than reading the wrong field.
        val _columnIndexOfCanPurchase: Int = getColumnIndexOrThrow(_stmt, "canPurchase")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfOfferDet: Int = getColumnIndexOrThrow(_stmt, "offerDet")
        val _result: MutableList<AugmentedSkuDetails> = mutableListOf()
        // Each step moves to the next matching row; with no rows the result is an empty list,
        // never null.
        while (_stmt.step()) {
          val _item: AugmentedSkuDetails
          val _tmpCanPurchase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanPurchase).toInt()
          // Any non-zero stored value reads as true: 1 gives true, 0 gives false.
          _tmpCanPurchase = _tmp != 0
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          // Each nullable column is tested with isNull first, so a stored NULL becomes Kotlin null
          // rather than text.
          val _tmpType: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType)
          }
          val _tmpPrice: String?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getText(_columnIndexOfPrice)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpToken: String?
          if (_stmt.isNull(_columnIndexOfToken)) {
            _tmpToken = null
          } else {
            _tmpToken = _stmt.getText(_columnIndexOfToken)
          }
          val _tmpOfferDet: String?
          if (_stmt.isNull(_columnIndexOfOfferDet)) {
            _tmpOfferDet = null
          } else {
            _tmpOfferDet = _stmt.getText(_columnIndexOfOfferDet)
          }
          _item = AugmentedSkuDetails(_tmpCanPurchase,_tmpProduct,_tmpType,_tmpPrice,_tmpTitle,_tmpDescription,_tmpToken,_tmpOfferDet)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block closes the statement whether mapping completes or
        // getColumnIndexOrThrow throws.
        _stmt.close()
      }
    })
  }

  /**
   * Same mapping as observeSubscriptions; only the filter differs, selecting rows whose type is
   * exactly 'inapp'. Rows with any other type, or a NULL type, appear in neither observed list.
   */
  public override fun observeInApp(): LiveData<List<AugmentedSkuDetails>> {
    val _sql: String = "SELECT * FROM AugmentedSkuDetails WHERE type = 'inapp'"
    return __db.invalidationTracker.createLiveData(arrayOf("AugmentedSkuDetails"), false, { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCanPurchase: Int = getColumnIndexOrThrow(_stmt, "canPurchase")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfOfferDet: Int = getColumnIndexOrThrow(_stmt, "offerDet")
        val _result: MutableList<AugmentedSkuDetails> = mutableListOf()
        while (_stmt.step()) {
          val _item: AugmentedSkuDetails
          val _tmpCanPurchase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanPurchase).toInt()
          _tmpCanPurchase = _tmp != 0
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          val _tmpType: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType)
          }
          val _tmpPrice: String?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getText(_columnIndexOfPrice)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpToken: String?
          if (_stmt.isNull(_columnIndexOfToken)) {
            _tmpToken = null
          } else {
            _tmpToken = _stmt.getText(_columnIndexOfToken)
          }
          val _tmpOfferDet: String?
          if (_stmt.isNull(_columnIndexOfOfferDet)) {
            _tmpOfferDet = null
          } else {
            _tmpOfferDet = _stmt.getText(_columnIndexOfOfferDet)
          }
          _item = AugmentedSkuDetails(_tmpCanPurchase,_tmpProduct,_tmpType,_tmpPrice,_tmpTitle,_tmpDescription,_tmpToken,_tmpOfferDet)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  /**
   * Runs the interface's own insertOrUpdate body inside one write transaction, so the database
   * calls it makes commit together or roll back if it throws. The value it returns is passed
   * straight through.
   */
  public override fun insertOrUpdate(productDetails: ProductDetails): ProductDetails = performBlocking(__db, false, true) { _ ->
    super@AugmentedSkuDetailsDao_Impl.insertOrUpdate(productDetails)
  }

  public override fun findByProduct(product: String): AugmentedSkuDetails? {
    val _sql: String = "SELECT * FROM AugmentedSkuDetails WHERE product = ?"
    // isReadOnly true and no transaction: a single blocking query on the calling thread.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The product argument fills the only placeholder, at index 1, since SQLite parameters are
        // numbered from 1.
        _stmt.bindText(_argIndex, product)
        val _columnIndexOfCanPurchase: Int = getColumnIndexOrThrow(_stmt, "canPurchase")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfOfferDet: Int = getColumnIndexOrThrow(_stmt, "offerDet")
        // Only the first matching row is read; if several rows share the product, the rest are
        // ignored.
        val _result: AugmentedSkuDetails?
        if (_stmt.step()) {
          val _tmpCanPurchase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanPurchase).toInt()
          _tmpCanPurchase = _tmp != 0
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          val _tmpType: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType)
          }
          val _tmpPrice: String?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getText(_columnIndexOfPrice)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpToken: String?
          if (_stmt.isNull(_columnIndexOfToken)) {
            _tmpToken = null
          } else {
            _tmpToken = _stmt.getText(_columnIndexOfToken)
          }
          val _tmpOfferDet: String?
          if (_stmt.isNull(_columnIndexOfOfferDet)) {
            _tmpOfferDet = null
          } else {
            _tmpOfferDet = _stmt.getText(_columnIndexOfOfferDet)
          }
          _result = AugmentedSkuDetails(_tmpCanPurchase,_tmpProduct,_tmpType,_tmpPrice,_tmpTitle,_tmpDescription,_tmpToken,_tmpOfferDet)
        } else {
          // No row for this product gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to an integer or text value, so no type converters
     * are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
