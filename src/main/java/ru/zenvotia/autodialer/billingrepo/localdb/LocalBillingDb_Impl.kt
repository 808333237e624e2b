/*
 * Concrete Room database behind LocalBillingDb that creates, drops, validates and tracks five
 * tables: purchase_table, gas_tank, auto_redial_no_ads_2, gold_status and AugmentedSkuDetails. It
 * also hands out DAO instances that are built lazily and all receive this database. The open
 * delegate carries schema version 7 and an identity hash that createAllTables also writes into
 * room_master_table. onValidateSchema then compares each table's layout on disk with the expected
 * one. The same five table names appear in create, drop, the invalidation tracker and clear, and
 * all of these must stay in step with the entity classes.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocalBillingDb_Impl : LocalBillingDb() {
    /**
     * Each DAO is created on first access and reused afterwards; passing this lets it run its
     * queries on this database.
     */
    private val _purchaseDao: Lazy<PurchaseDao> = lazy { PurchaseDao_Impl(this) }

    private val _entitlementsDao: Lazy<EntitlementsDao> = lazy { EntitlementsDao_Impl(this) }

    private val _augmentedSkuDetailsDao: Lazy<AugmentedSkuDetailsDao> = lazy {
        AugmentedSkuDetailsDao_Impl(this)
    }

    /**
     * Returns the delegate used when the database file is opened. It covers table creation and
     * dropping, hooks around migration, and schema validation.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // The first hash string is the same value createAllTables inserts into room_master_table.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
                "ee5083a34b54ee349fd0c4dd76ca6b80", "a3cc8deeef4d21bbadc0de97557d7031") {
            // IF NOT EXISTS leaves a table that is already present untouched. Column types and
            // nullability here must equal what onValidateSchema expects, or the next open fails
            // validation.
            public override fun createAllTables(connection: SQLiteConnection) {
                // AUTOINCREMENT on id works with the insert's nullif(?, 0): an entity whose id is
                // 0 receives a fresh key that SQLite never hands out again.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `purchase_table` (`data` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
                // gas_tank, auto_redial_no_ads_2 and gold_status key on a plain integer id without
                // autoincrement, so the writer chooses the id.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `gas_tank` (`level` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `auto_redial_no_ads_2` (`entitled` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `gold_status` (`entitled` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // product is the sole primary key, so there is one row per product; only
                // canPurchase and product are NOT NULL.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `AugmentedSkuDetails` (`canPurchase` INTEGER NOT NULL, `product` TEXT NOT NULL, `type` TEXT, `price` TEXT, `title` TEXT, `description` TEXT, `token` TEXT, `offerDet` TEXT, PRIMARY KEY(`product`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE keeps a single row under key 42 even if this runs again,
                // overwriting the stored hash.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ee5083a34b54ee349fd0c4dd76ca6b80')")
            }

            // Leaves room_master_table in place; a following createAllTables rewrites its hash
            // through INSERT OR REPLACE.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `purchase_table`")
                connection.execSQL("DROP TABLE IF EXISTS `gas_tank`")
                connection.execSQL("DROP TABLE IF EXISTS `auto_redial_no_ads_2`")
                connection.execSQL("DROP TABLE IF EXISTS `gold_status`")
                connection.execSQL("DROP TABLE IF EXISTS `AugmentedSkuDetails`")
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            // Starts the invalidation tracker on this connection, so that writes to the five
            // tracked tables reach observers.
            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Removes full-text-search sync triggers before migrating; this schema declares no FTS
            // tables and no shadow tables.
            public override fun onPreMigrate(connection: SQLiteConnection): Unit {
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Checks the tables in a fixed order and returns at the first mismatch, with a message
            // showing the expected and found layouts. It returns true only when all five tables
            // match. Example: if gas_tank.level were nullable on disk, its notNull flag would
            // differ, and the result would name gas_tank with both layouts.
            public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
                val _columnsPurchaseTable: MutableMap<String, TableInfo.Column> =
                        mutableMapOf<String, TableInfo.Column>()
                // Column arguments are name, SQL type, notNull, primary key position (0 means not
                // in the key, 1 means first key column), default value and an origin flag.
                _columnsPurchaseTable.put("data", TableInfo.Column("data", "TEXT", true, 0, null, 1))
                _columnsPurchaseTable.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
                val _foreignKeysPurchaseTable: MutableSet<TableInfo.ForeignKey> =
                        mutableSetOf<TableInfo.ForeignKey>()
                val _indicesPurchaseTable: MutableSet<TableInfo.Index> =
                        mutableSetOf<TableInfo.Index>()
                val _infoPurchaseTable: TableInfo = TableInfo("purchase_table", _columnsPurchaseTable,
                        _foreignKeysPurchaseTable, _indicesPurchaseTable)
                // read() takes the table's real layout from the open connection, and equals
                // compares it with the expected description built above.
                val _existingPurchaseTable: TableInfo = read(connection, "purchase_table")
                if (!_infoPurchaseTable.equals(_existingPurchaseTable)) {
                    // The message names the table and its entity class, followed by both layouts,
                    // so a failed open shows what differs.
                    return ValidationResult(false, """
                        purchase_table(ru.zenvotia.autodialer.billingrepo.localdb.CachedPurchase).
                         Expected:
                        ${_infoPurchaseTable}
                         Found:
                        ${_existingPurchaseTable}
                        """.trimIndent())
                }
                // gas_tank has two NOT NULL integers, level and id, and id is the only key column.
                val _columnsGasTank: MutableMap<String, TableInfo.Column> =
                        mutableMapOf<String, TableInfo.Column>()
                _columnsGasTank.put("level", TableInfo.Column("level", "INTEGER", true, 0, null, 1))
                _columnsGasTank.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
                val _foreignKeysGasTank: MutableSet<TableInfo.ForeignKey> =
                        mutableSetOf<TableInfo.ForeignKey>()
                val _indicesGasTank: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
                val _infoGasTank: TableInfo = TableInfo("gas_tank", _columnsGasTank,
                        _foreignKeysGasTank, _indicesGasTank)
                val _existingGasTank: TableInfo = read(connection, "gas_tank")
                if (!_infoGasTank.equals(_existingGasTank)) {
                    return ValidationResult(false, """
                        gas_tank(ru.zenvotia.autodialer.billingrepo.localdb.GasTankEntry).
                         Expected:
                        ${_infoGasTank}
                         Found:
                        ${_existingGasTank}
                        """.trimIndent())
                }
                // auto_redial_no_ads_2 and gold_status share one shape: a NOT NULL entitled
                // integer plus an integer id key.
                val _columnsAutoRedialNoAds2: MutableMap<String, TableInfo.Column> =
                        mutableMapOf<String, TableInfo.Column>()
                _columnsAutoRedialNoAds2.put("entitled", TableInfo.Column("entitled", "INTEGER",
                        true, 0, null, 1))
                _columnsAutoRedialNoAds2.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        1))
                val _foreignKeysAutoRedialNoAds2: MutableSet<TableInfo.ForeignKey> =
                        mutableSetOf<TableInfo.ForeignKey>()
                val _indicesAutoRedialNoAds2: MutableSet<TableInfo.Index> =
                        mutableSetOf<TableInfo.Index>()
                val _infoAutoRedialNoAds2: TableInfo = TableInfo("auto_redial_no_ads_2",
                        _columnsAutoRedialNoAds2, _foreignKeysAutoRedialNoAds2,
                        _indicesAutoRedialNoAds2)
                val _existingAutoRedialNoAds2: TableInfo = read(connection, "auto_redial_no_ads_2")
                if (!_infoAutoRedialNoAds2.equals(_existingAutoRedialNoAds2)) {
                    return ValidationResult(false, """
                        auto_redial_no_ads_2(ru.zenvotia.autodialer.billingrepo.localdb.AutoRedialEntitlement).
                         Expected:
                        ${_infoAutoRedialNoAds2}
                         Found:
                        ${_existingAutoRedialNoAds2}
                        """.trimIndent())
                }
                val _columnsGoldStatus: MutableMap<String, TableInfo.Column> =
                        mutableMapOf<String, TableInfo.Column>()
                _columnsGoldStatus.put("entitled", TableInfo.Column("entitled", "INTEGER", true, 0,
                        null, 1))
                _columnsGoldStatus.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
                val _foreignKeysGoldStatus: MutableSet<TableInfo.ForeignKey> =
                        mutableSetOf<TableInfo.ForeignKey>()
                val _indicesGoldStatus: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
                val _infoGoldStatus: TableInfo = TableInfo("gold_status", _columnsGoldStatus,
                        _foreignKeysGoldStatus, _indicesGoldStatus)
                val _existingGoldStatus: TableInfo = read(connection, "gold_status")
                if (!_infoGoldStatus.equals(_existingGoldStatus)) {
                    return ValidationResult(false, """
                        gold_status(ru.zenvotia.autodialer.billingrepo.localdb.GoldStatusEntitlement).
                         Expected:
                        ${_infoGoldStatus}
                         Found:
                        ${_existingGoldStatus}
                        """.trimIndent())
                }
                // Only product is a key column, and only canPurchase and product are notNull. The
                // other six columns are nullable TEXT, matching the String? fields of
                // AugmentedSkuDetails.
                val _columnsAugmentedSkuDetails: MutableMap<String, TableInfo.Column> =
                        mutableMapOf<String, TableInfo.Column>()
                _columnsAugmentedSkuDetails.put("canPurchase", TableInfo.Column("canPurchase",
                        "INTEGER", true, 0, null, 1))
                _columnsAugmentedSkuDetails.put("product", TableInfo.Column("product", "TEXT", true,
                        1, null, 1))
                _columnsAugmentedSkuDetails.put("type", TableInfo.Column("type", "TEXT", false, 0,
                        null, 1))
                _columnsAugmentedSkuDetails.put("price", TableInfo.Column("price", "TEXT", false, 0,
                        null, 1))
                _columnsAugmentedSkuDetails.put("title", TableInfo.Column("title", "TEXT", false, 0,
                        null, 1))
                _columnsAugmentedSkuDetails.put("description", TableInfo.Column("description", "TEXT",
                        false, 0, null, 1))
                _columnsAugmentedSkuDetails.put("token", TableInfo.Column("token", "TEXT", false, 0,
                        null, 1))
                _columnsAugmentedSkuDetails.put("offerDet", TableInfo.Column("offerDet", "TEXT",
                        false, 0, null, 1))
                val _foreignKeysAugmentedSkuDetails: MutableSet<TableInfo.ForeignKey> =
                        mutableSetOf<TableInfo.ForeignKey>()
                val _indicesAugmentedSkuDetails: MutableSet<TableInfo.Index> =
                        mutableSetOf<TableInfo.Index>()
                val _infoAugmentedSkuDetails: TableInfo = TableInfo("AugmentedSkuDetails",
                        _columnsAugmentedSkuDetails, _foreignKeysAugmentedSkuDetails,
                        _indicesAugmentedSkuDetails)
                val _existingAugmentedSkuDetails: TableInfo = read(connection, "AugmentedSkuDetails")
                if (!_infoAugmentedSkuDetails.equals(_existingAugmentedSkuDetails)) {
                    return ValidationResult(false, """
                        AugmentedSkuDetails(ru.zenvotia.autodialer.billingrepo.localdb.AugmentedSkuDetails).
                         Expected:
                        ${_infoAugmentedSkuDetails}
                         Found:
                        ${_existingAugmentedSkuDetails}
                        """.trimIndent())
                }
                // Reached only when every one of the five tables matched.
                return ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * There are no shadow tables or views; writes to the five listed tables are the ones tracked
     * for invalidation.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf<String, String>()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf<String, Set<String>>()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "purchase_table", "gas_tank",
                "auto_redial_no_ads_2", "gold_status", "AugmentedSkuDetails")
    }

    /**
     * Empties every entity table; false states that no foreign keys need handling, and none are
     * declared.
     */
    public override fun clearAllTables() {
        super.performClear(false, "purchase_table", "gas_tank", "auto_redial_no_ads_2", "gold_status",
                "AugmentedSkuDetails")
    }

    /**
     * Maps each DAO interface to the converter classes it needs from outside. PurchaseDao gets an
     * empty list because PurchaseDao_Impl creates its own PurchaseConverter.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(PurchaseDao::class,
                PurchaseDao_Impl.Companion.emptyList())
        _typeConvertersMap.put(EntitlementsDao::class,
                EntitlementsDao_Impl.Companion.getRequiredConverters())
        _typeConvertersMap.put(AugmentedSkuDetailsDao::class,
                AugmentedSkuDetailsDao_Impl.Companion.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto migrations are declared, so this set is empty and so is the list returned by
     * createAutoMigrations.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
            AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Every call returns the same lazily built instance; skuDetailsDao serves the
     * AugmentedSkuDetails table.
     */
    public override fun purchaseDao(): PurchaseDao = _purchaseDao.value

    public override fun entitlementsDao(): EntitlementsDao = _entitlementsDao.value

    public override fun skuDetailsDao(): AugmentedSkuDetailsDao = _augmentedSkuDetailsDao.value
}
