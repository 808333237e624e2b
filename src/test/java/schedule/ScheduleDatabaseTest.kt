/*
 * Robolectric round trip through ScheduleDatabase for one scheduled call: open, insert sixteen
 * string fields, read back with queryAll and queryById, turn the switch mode off, then delete.
 * insertItem returns the new row id, which is positive on success and -1 when nothing is stored.
 * updateSwitchMode, deleteById and deleteAll report their result as a boolean.
 */
package schedule

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleDatabaseTest {

    @Test
    fun storesReadsUpdatesAndDeletesAScheduledCall() {
        val db = ScheduleDatabase(RuntimeEnvironment.getApplication()).open()
        val id = db.insertItem(
            "+15551234", "on", "one_time", "2027", "0", "15", "9", "30", "", "", "once",
            "09:30_mo", "0:0", "1:30", "42", "-1"
        )
        assertTrue(id > 0)

        db.queryAll().use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals("+15551234", c.getString(c.getColumnIndexOrThrow("number")))
            assertEquals("09:30_mo", c.getString(c.getColumnIndexOrThrow("timeExactSave")))
            assertEquals("42", c.getString(c.getColumnIndexOrThrow("alarmId")))
        }
        assertTrue(db.updateSwitchMode(id, "off"))
        db.queryById(id.toString()).use { c ->
            c.moveToFirst()
            assertEquals("off", c.getString(c.getColumnIndexOrThrow("switchmode")))
        }
        // a null breaks the not-null columns: nothing is stored
        assertEquals(-1L, db.insertItem(null, "on", "one_time", "", "", "", "", "", "", "", "", "", "", "", "", ""))

        assertTrue(db.deleteById(id))
        db.queryAll().use { c -> assertEquals(0, c.count) }
        // The only row was deleted just above, so deleteAll finds nothing to remove and returns
        // false.
        assertFalse(db.deleteAll())
        db.close()
    }
}
