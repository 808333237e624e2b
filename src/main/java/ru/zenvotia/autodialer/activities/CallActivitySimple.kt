package ru.zenvotia.autodialer.activities

/**
 * The in-app autodial screen AppUtils opens for SIP calls and for regular calls that are neither
 * simple nor default calls: the same loop, extras and broadcasts as CallActivity.
 */
class CallActivitySimple : CallActivity()
