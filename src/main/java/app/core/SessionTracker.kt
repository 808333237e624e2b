/*
 * Counts app sessions across launches and events within one session. Building a tracker reads the
 * stored count under "session_key", adds one and writes the result back, while the session id and
 * start time are fixed at that moment. recordEvent bumps one of three in-memory counters.
 * toSnapshot packs the id, elapsed time, session count and counters into a ConnectionInfo. The
 * event counters are never written to preferences, so they restart at zero with each new tracker.
 */
package app.core

import android.content.SharedPreferences

import java.util.UUID

class SessionTracker(private val prefs: SharedPreferences) {
    val sessionId: String = generateSessionId()
    private val startTimeMillis: Long = System.currentTimeMillis()
    val sessionCount: Int
    private var typeOneCount: Int = 0
    private var typeTwoCount: Int = 0
    private var typeThreeCount: Int = 0

    /**
     * Runs after the property initializers above, and saveSessionCount must follow the assignment
     * because it writes sessionCount. For example, a stored 4 becomes 5, while a stored
     * Int.MAX_VALUE wraps to a negative number and is kept at Int.MAX_VALUE.
     */
    init {
        // Get last saved session count from SharedPreferences, default to 0 if not found
        val lastSessionCount = loadSessionCount()

        // Increment session count by 1, else we initialize it to 1.
        val rawCount = lastSessionCount + 1
        // On integer overflow the count stays at Integer.MAX_VALUE.
        sessionCount = if (rawCount < 0) Integer.MAX_VALUE else rawCount

        // Save the updated session count
        saveSessionCount()
    }

    fun generateSessionId(): String {
        val uuid = UUID.randomUUID().toString()
        return IdEncoder.encode(uuid)
    }

    fun recordEvent(type: SessionEvent) {
        when (type) {
            SessionEvent.TypeOne -> typeOneCount++
            SessionEvent.TypeTwo -> typeTwoCount++
            SessionEvent.TypeThree -> typeThreeCount++
            else -> Unit
        }
    }

    /**
     * Other event types read as 0, matching recordEvent, which ignores them.
     */
    fun getEventCount(type: SessionEvent): Int {
        return when (type) {
            SessionEvent.TypeOne -> typeOneCount
            SessionEvent.TypeTwo -> typeTwoCount
            SessionEvent.TypeThree -> typeThreeCount
            else -> 0
        }
    }

    fun loadSessionCount(): Int {
        return prefs.getInt("session_key", 0)
    }

    fun saveSessionCount() {
        // apply writes in the background, so the new count may not be on disk right away.
        prefs.edit()?.putInt("session_key", sessionCount)?.apply()
    }

    fun toSnapshot(): ConnectionInfo {
        return ConnectionInfo(
            sessionId = this.sessionId,
            elapsedTime = this.getElapsedTime(),
            sessionCount = this.sessionCount,
            typeThreeEventCount = this.getEventCount(SessionEvent.TypeThree),
            typeTwoEventCount = this.getEventCount(SessionEvent.TypeTwo),
            typeOneEventCount = this.getEventCount(SessionEvent.TypeOne)
        )
    }

    /**
     * Uses wall-clock time, so a change to the system clock can shift the result or make it
     * negative.
     */
    fun getElapsedTime(): Long {
        return System.currentTimeMillis() - startTimeMillis
    }
}
