/*
 * start posts a delayed kickoff that sets the deadline. tick then reposts itself on the
 * main-looper handler until endTime passes. pause stores the time left and removes tick; resume
 * rebuilds endTime from that time and ticks at once. running and paused gate every tick, so a tick
 * already queued does nothing after stop or pause.
 */
package ru.zenvotia.autodialer.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * A countdown on the main looper that can be paused and resumed. It starts startDelay ms after
 * start(), then calls onTick with the time left every interval ms and onFinish once at the end.
 */
abstract class CountTimerBase(
    private val millisInFuture: Long,
    private val interval: Long,
    private val startDelay: Long
) {
    private val handler = Handler(Looper.getMainLooper())
    private var endTime = 0L
    private var remaining = millisInFuture
    private var running = false
    private var paused = false

    abstract fun onTick(l: Long)

    abstract fun onFinish()

    abstract fun onPaused()

    abstract fun onResumed()

    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (!running || paused) return
            val left = endTime - SystemClock.elapsedRealtime()
            // left can be negative when the handler runs late. running is cleared first, so
            // onFinish runs once.
            if (left <= 0) {
                running = false
                onFinish()
            } else {
                onTick(left)
                // Waits at most the time left: with interval 1000 and 300 ms left, it posts after
                // 300 ms, so onFinish comes on time.
                handler.postDelayed(this, minOf(interval, left))
            }
        }
    }

    fun start() {
        stop()
        running = true
        paused = false
        remaining = millisInFuture
        endTime = SystemClock.elapsedRealtime() + startDelay + millisInFuture
        handler.postDelayed({
            // The deadline is set again after the delay, so startDelay is not taken out of the
            // countdown.
            endTime = SystemClock.elapsedRealtime() + remaining
            tick.run()
        }, startDelay)
    }

    fun stop() {
        running = false
        paused = false
        // Removes every posted message, including a start kickoff that has not run yet.
        handler.removeCallbacksAndMessages(null)
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
    }

    fun pause() {
        if (!running || paused) return
        paused = true
        remaining = maxOf(0L, endTime - SystemClock.elapsedRealtime())
        handler.removeCallbacks(tick)
        onPaused()
    }

    fun resume() {
        if (!running || !paused) return
        paused = false
        endTime = SystemClock.elapsedRealtime() + remaining
        onResumed()
        tick.run()
    }
}
