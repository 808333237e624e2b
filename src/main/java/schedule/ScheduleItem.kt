/*
 * Holds one schedule entry as read-only values, with times and duration as Long rather than the
 * table's text.
 */
package schedule

class ScheduleItem(
    val id: String,
    val phoneNumber: String,
    val startTime: Long,
    val duration: Long,
    val switchMode: String?,
    val schType: String,
    val hour: String?,
    val minute: String?,
    val alarmId: String,
    val daysOfWeek: String,
    val timeEvery: String,
    val nextTime: Long
)
