/*
 * Keeps schedule entries in one SQLite table whose columns are all non-null text apart from an
 * autoincrement integer id. open() must run before any other method, since each one dereferences
 * the database it sets, and close() releases it afterwards. Inserts and full updates write all
 * sixteen data columns together, while the smaller updates change only the next-time or
 * switch-mode value of one row. Queries return raw cursors that the caller reads and closes.
 */
package schedule

import ads.appodeal.Logger
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ScheduleDatabase(private val context: Context) {

    private val dbPath: String = context.getDatabasePath(DATABASE_NAME).path
    /**
     * Null until open() assigns the writable database; each open() call replaces both this and
     * helper.
     */
    private var database: SQLiteDatabase? = null
    private var helper: DatabaseHelper? = null

    fun close() {
        helper?.close()
        if (database!!.isOpen) database!!.close()
    }

    fun insertItem(
        number: String?, switchMode: String?, scheduleType: String?,
        year: String?, month: String?, day: String?, hour: String?,
        minute: String?, occurSave: String?, occurEverySave: String?,
        occurFreqSave: String?, timeExactSave: String?, timeEverySave: String?,
        duration: String?, alarmId: String?, nextTime: String?
    ): Long {
        val initialValues = ContentValues().apply {
            put(NUMBER, number)
            put(SWITCH_MODE, switchMode)
            put(SCH_TYPE, scheduleType)
            put(SCH_YEAR, year)
            put(SCH_MONTH, month)
            put(SCH_DAY, day)
            put(SCH_HOUR, hour)
            put(SCH_MIN, minute)
            put(SCH_OCCUR_SAVE, occurSave)
            put(SCH_OCCUR_EVERY_SAVE, occurEverySave)
            put(SCH_OCCUR_FREQ_SAVE, occurFreqSave)
            put(SCH_TIME_EXACT_SAVE, timeExactSave)
            put(SCH_TIME_EVERY_SAVE, timeEverySave)
            put(SCH_DURATION, duration)
            put(ALARM_ID, alarmId)
            put(NEXT_TIME, nextTime)
        }
        // Returns the new row id, or -1 if the insert fails; a null argument breaks a not-null
        // column and ends that way rather than throwing.
        return database!!.insert(SCHITEMS, null, initialValues)
    }

    /**
     * A null where clause removes every row; the result is true only if at least one row existed,
     * so an empty table gives false.
     */
    fun deleteAll(): Boolean = database!!.delete(SCHITEMS, null, null) > 0

    /**
     * The Long id goes straight into the where clause; true means a row with that id was removed.
     */
    fun deleteById(id: Long): Boolean = database!!.delete(SCHITEMS, "$ROW_ID=$id", null) > 0

    fun queryAll(): Cursor {
        // Selects every row with all seventeen columns in this order, so a caller reading by index
        // finds id at 0, number at 1 and next time at 16.
        return database!!.query(
            SCHITEMS,
            arrayOf(
                ROW_ID, NUMBER, SWITCH_MODE, SCH_TYPE, SCH_YEAR, SCH_MONTH, SCH_DAY, SCH_HOUR,
                SCH_MIN, SCH_OCCUR_SAVE, SCH_OCCUR_EVERY_SAVE, SCH_OCCUR_FREQ_SAVE,
                SCH_TIME_EXACT_SAVE, SCH_TIME_EVERY_SAVE, SCH_DURATION, ALARM_ID, NEXT_TIME
            ),
            null, null, null, null, null
        )
    }

    fun queryById(rowId: String): Cursor {
        // Returns only id and switch mode, with rowId bound as a selection argument; no match
        // gives an empty cursor.
        return database!!.query(
            SCHITEMS, arrayOf(ROW_ID, SWITCH_MODE), "$ROW_ID = ?", arrayOf(rowId), null, null, null
        )
    }

    fun open(): ScheduleDatabase {
        helper = DatabaseHelper(context)
        // Getting the writable database is what runs onCreate on a fresh install, or onUpgrade
        // when the stored version is below DATABASE_VERSION.
        database = helper!!.writableDatabase
        return this
    }

    fun updateNextTime(rowId: Long, nextTime: String?): Boolean {
        val args = ContentValues().apply { put(NEXT_TIME, nextTime) }
        return database!!.update(SCHITEMS, args, "$ROW_ID=$rowId", null) > 0
    }

    fun updateItem(
        rowId: String, number: String?, switchMode: String?, scheduleType: String?,
        year: String?, month: String?, day: String?, hour: String?, minute: String?,
        occurSave: String?, occurEverySave: String?, occurFreqSave: String?,
        timeExactSave: String?, timeEverySave: String?, duration: String?,
        alarmId: String?, nextTime: String?
    ): Boolean {
        val args = ContentValues().apply {
            put(NUMBER, number)
            put(SWITCH_MODE, switchMode)
            put(SCH_TYPE, scheduleType)
            put(SCH_YEAR, year)
            put(SCH_MONTH, month)
            put(SCH_DAY, day)
            put(SCH_HOUR, hour)
            put(SCH_MIN, minute)
            put(SCH_OCCUR_SAVE, occurSave)
            put(SCH_OCCUR_EVERY_SAVE, occurEverySave)
            put(SCH_OCCUR_FREQ_SAVE, occurFreqSave)
            put(SCH_TIME_EXACT_SAVE, timeExactSave)
            put(SCH_TIME_EVERY_SAVE, timeEverySave)
            put(SCH_DURATION, duration)
            put(ALARM_ID, alarmId)
            put(NEXT_TIME, nextTime)
        }
        // All sixteen columns are overwritten, so a caller changing one value must pass the others
        // unchanged; a null makes update throw a constraint error instead of returning false.
        return database!!.update(SCHITEMS, args, "$ROW_ID = ?", arrayOf(rowId)) > 0
    }

    fun updateSwitchMode(rowId: Long, switchMode: String?): Boolean {
        val args = ContentValues().apply { put(SWITCH_MODE, switchMode) }
        return database!!.update(SCHITEMS, args, "$ROW_ID=$rowId", null) > 0
    }


    private class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            // Every data column is non-null text, so values such as year or duration are stored
            // and read back as strings.
            db.execSQL(
                "create table $SCHITEMS (" +
                        "$ROW_ID integer primary key autoincrement, " +
                        "$NUMBER text not null, $SWITCH_MODE text not null, $SCH_TYPE text not null, " +
                        "$SCH_YEAR text not null, $SCH_MONTH text not null, $SCH_DAY text not null, " +
                        "$SCH_HOUR text not null, $SCH_MIN text not null, $SCH_OCCUR_SAVE text not null, " +
                        "$SCH_OCCUR_EVERY_SAVE text not null, $SCH_OCCUR_FREQ_SAVE text not null, " +
                        "$SCH_TIME_EXACT_SAVE text not null, $SCH_TIME_EVERY_SAVE text not null, " +
                        "$SCH_DURATION text not null, $ALARM_ID text not null, $NEXT_TIME text not null " +
                        ");"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            Logger.debug(
                "DFR_ " + ScheduleDatabase::class.java.name +
                        " Upgrading database from version " + oldVersion + " to " + newVersion +
                        ", which will destroy all old data"
            )

            if (newVersion > oldVersion) {
                Logger.debug("DFR_ here 1")
                try {
                    Logger.debug("DFR_ here 2")
                    // Adds the columns missing from older schema versions
                    if (oldVersion < 10) {
                        // Runs only when upgrading from below version 10; existing rows receive
                        // '-1'.
                        db.execSQL("ALTER TABLE $SCHITEMS ADD COLUMN $ALARM_ID text NOT NULL DEFAULT '-1';")
                    }
                    // Runs on every upgrade whatever oldVersion is; if the column already exists
                    // the statement throws and is only logged, and a failure at the alarm-id step
                    // skips this one too, since both share one try.
                    db.execSQL("ALTER TABLE $SCHITEMS ADD COLUMN $NEXT_TIME text NOT NULL DEFAULT '-1';")
                } catch (e: Exception) {
                    Logger.error("Err: DFR_ ${e.localizedMessage}")
                }
            }
        }
    }

    companion object {

        private const val DATABASE_NAME = "autodialer"
        private const val SCHITEMS = "schitems"
        private const val ROW_ID = "id"
        private const val NUMBER = "number"
        private const val SWITCH_MODE = "switchmode"
        private const val SCH_TYPE = "schType"
        private const val SCH_YEAR = "year"
        private const val SCH_MONTH = "month"
        private const val SCH_DAY = "day"
        private const val SCH_HOUR = "hour"
        private const val SCH_MIN = "min"
        private const val SCH_OCCUR_SAVE = "occurSave"
        private const val SCH_OCCUR_EVERY_SAVE = "occurEverySave"
        private const val SCH_OCCUR_FREQ_SAVE = "occurFreqSave"
        private const val SCH_TIME_EXACT_SAVE = "timeExactSave"
        private const val SCH_TIME_EVERY_SAVE = "timeEverySave"
        private const val SCH_DURATION = "duration"
        private const val ALARM_ID = "alarmId"
        private const val NEXT_TIME = "nextTime"

        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on devices holding an older version,
         * passing that old number as oldVersion.
         */
        private const val DATABASE_VERSION = 11
    }
}
