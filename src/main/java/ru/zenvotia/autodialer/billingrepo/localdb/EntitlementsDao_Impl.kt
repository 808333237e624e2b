/*
 * Stores and reads entitlement flags in a Room database through prebuilt SQL adapters and
 * change-aware queries. The init block fills every adapter field once, and each adapter pairs a
 * fixed SQL string with a bind step that copies entity fields into the statement's numbered
 * parameters. Boolean flags are written as integers 1 or 0 and read back as true for any nonzero
 * value. The observe methods return LiveData that reruns a one-row query whenever Room's
 * invalidation tracker reports a change to the watched table.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.lifecycle.LiveData
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class EntitlementsDao_Impl(
  __db: RoomDatabase,
) : EntitlementsDao {
  /**
   * The database whose invalidation tracker drives both observe methods; it is set first in init.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfAutoRedialEntitlement: EntityInsertAdapter<AutoRedialEntitlement>

  private val __insertAdapterOfGoldStatusEntitlement:
      EntityInsertAdapter<GoldStatusEntitlement>

  private val __insertAdapterOfGasTankEntry: EntityInsertAdapter<GasTankEntry>

  private val __deleteAdapterOfAutoRedialEntitlement:
      EntityDeleteOrUpdateAdapter<AutoRedialEntitlement>

  private val __deleteAdapterOfGoldStatusEntitlement:
      EntityDeleteOrUpdateAdapter<GoldStatusEntitlement>

  private val __deleteAdapterOfGasTankEntry: EntityDeleteOrUpdateAdapter<GasTankEntry>

  private val __updateAdapterOfAutoRedialEntitlement:
      EntityDeleteOrUpdateAdapter<AutoRedialEntitlement>

  private val __updateAdapterOfGoldStatusEntitlement:
      EntityDeleteOrUpdateAdapter<GoldStatusEntitlement>

  private val __updateAdapterOfGasTankEntry: EntityDeleteOrUpdateAdapter<GasTankEntry>
  init {
    this.__db = __db
    // INSERT OR REPLACE makes repeated inserts with the same id keep a single row holding the
    // latest values. For example, inserting id 1 as false and then id 1 as true leaves one row
    // that reads true.
    this.__insertAdapterOfAutoRedialEntitlement = object :
        EntityInsertAdapter<AutoRedialEntitlement>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `auto_redial_no_ads_2` (`entitled`,`id`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AutoRedialEntitlement) {
        // SQLite has no boolean column here, so true binds as 1 and false as 0.
        val _tmp: Int = if (entity.entitled) 1 else 0
        statement.bindLong(1, _tmp.toLong())
        // The Int id is widened to Long because the statement binds integers only as longs.
        statement.bindLong(2, entity.id.toLong())
      }
    }
    this.__insertAdapterOfGoldStatusEntitlement = object :
        EntityInsertAdapter<GoldStatusEntitlement>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `gold_status` (`entitled`,`id`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GoldStatusEntitlement) {
        val _tmp: Int = if (entity.entitled) 1 else 0
        statement.bindLong(1, _tmp.toLong())
        statement.bindLong(2, entity.id.toLong())
      }
    }
    this.__insertAdapterOfGasTankEntry = object : EntityInsertAdapter<GasTankEntry>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `gas_tank` (`level`,`id`) VALUES (?,?)"

      // Gas tank entries are never bound; binding always fails.
      protected override fun bind(statement: SQLiteStatement, entity: GasTankEntry) {
        throw kotlin.NullPointerException()
      }
    }
    // The delete matches on id alone, so the entitled value on the passed entity has no effect on
    // which row goes.
    this.__deleteAdapterOfAutoRedialEntitlement = object :
        EntityDeleteOrUpdateAdapter<AutoRedialEntitlement>() {
      protected override fun createQuery(): String =
          "DELETE FROM `auto_redial_no_ads_2` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AutoRedialEntitlement) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
    this.__deleteAdapterOfGoldStatusEntitlement = object :
        EntityDeleteOrUpdateAdapter<GoldStatusEntitlement>() {
      protected override fun createQuery(): String = "DELETE FROM `gold_status` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GoldStatusEntitlement) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
    this.__deleteAdapterOfGasTankEntry = object : EntityDeleteOrUpdateAdapter<GasTankEntry>() {
      protected override fun createQuery(): String = "DELETE FROM `gas_tank` WHERE `id` = ?"

      // Gas tank entries are never bound; binding always fails.
      protected override fun bind(statement: SQLiteStatement, entity: GasTankEntry) {
        throw kotlin.NullPointerException()
      }
    }
    // OR ABORT stops the statement on a constraint conflict, and a missing id simply changes no
    // rows.
    this.__updateAdapterOfAutoRedialEntitlement = object :
        EntityDeleteOrUpdateAdapter<AutoRedialEntitlement>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `auto_redial_no_ads_2` SET `entitled` = ?,`id` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AutoRedialEntitlement) {
        val _tmp: Int = if (entity.entitled) 1 else 0
        statement.bindLong(1, _tmp.toLong())
        statement.bindLong(2, entity.id.toLong())
        // The id is bound twice, as the new value and as the WHERE key, so an update can change
        // entitled but never moves a row to another id.
        statement.bindLong(3, entity.id.toLong())
      }
    }
    this.__updateAdapterOfGoldStatusEntitlement = object :
        EntityDeleteOrUpdateAdapter<GoldStatusEntitlement>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `gold_status` SET `entitled` = ?,`id` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GoldStatusEntitlement) {
        val _tmp: Int = if (entity.entitled) 1 else 0
        statement.bindLong(1, _tmp.toLong())
        statement.bindLong(2, entity.id.toLong())
        statement.bindLong(3, entity.id.toLong())
      }
    }
    this.__updateAdapterOfGasTankEntry = object : EntityDeleteOrUpdateAdapter<GasTankEntry>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `gas_tank` SET `level` = ?,`id` = ? WHERE `id` = ?"

      // Gas tank entries are never bound; binding always fails.
      protected override fun bind(statement: SQLiteStatement, entity: GasTankEntry) {
        throw kotlin.NullPointerException()
      }
    }
  }

  /**
   * The LiveData is recomputed after any write to gold_status. The false argument tells Room not
   * to run the query inside a transaction.
   */
  public override fun observeGoldStatus(): LiveData<GoldStatusEntitlement?> {
    val _sql: String = "SELECT * FROM gold_status LIMIT 1"
    val _tables: Array<String> = arrayOf("gold_status")
    return __db.invalidationTracker.createLiveData(_tables, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfEntitled: Int = getColumnIndexOrThrow(_stmt, "entitled")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: GoldStatusEntitlement?
        if (_stmt.step()) {
          val _tmpEntitled: Boolean
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
          _tmpEntitled = _stmt.getLong(_columnIndexOfEntitled).toInt() != 0
          _result = GoldStatusEntitlement(_tmpEntitled)
          // The constructor takes only the flag, so the id is assigned after the object is built.
          _result.id = _stmt.getLong(_columnIndexOfId).toInt()
        } else {
          // An empty table yields null rather than a default entitlement, so observers must handle
          // the no-row case.
          _result = null
        }
        return@createLiveData _result
      }
    }
  }

  /**
   * Mirrors observeGoldStatus for auto_redial_no_ads_2. LIMIT 1 returns the first row SQLite
   * yields with no ORDER BY, so with several rows it is not defined which one observers see.
   */
  public override fun observeAutoRedial(): LiveData<AutoRedialEntitlement?> {
    val _sql: String = "SELECT * FROM auto_redial_no_ads_2 LIMIT 1"
    val _tables: Array<String> = arrayOf("auto_redial_no_ads_2")
    return __db.invalidationTracker.createLiveData(_tables, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfEntitled: Int = getColumnIndexOrThrow(_stmt, "entitled")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: AutoRedialEntitlement?
        if (_stmt.step()) {
          val _tmpEntitled: Boolean
          val _tmp: Int
          // The value is read as a long and narrowed to Int before the nonzero test, matching the
          // 1 or 0 written by the adapters.
          _tmp = _stmt.getLong(_columnIndexOfEntitled).toInt()
          _tmpEntitled = _tmp != 0
          _result = AutoRedialEntitlement(_tmpEntitled)
          _result.id = _stmt.getLong(_columnIndexOfId).toInt()
        } else {
          // Null here means the table has no row.
          _result = null
        }
        return@createLiveData _result
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because the bind and read code converts Boolean and Int columns
     * itself, with no registered converter classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
