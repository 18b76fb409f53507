/*
 * Decides on each backgrounding whether to lock. An open trusted flow defers only its first
 * backgrounding, and the next foreground or background clears that deferral.
 */
package ru.zalnovel.app.ui

internal class BackgroundPinGuard {
    private enum class State { IDLE, TRUSTED_FLOW_OPEN, TRUSTED_FLOW_BACKGROUNDED }

    private var state = State.IDLE

    fun beginTrustedFlow() { state = State.TRUSTED_FLOW_OPEN }
    fun completeTrustedFlow() { state = State.IDLE }

    fun onBackground(): BackgroundPinAction = when (state) {
        State.IDLE -> BackgroundPinAction.LOCK
        State.TRUSTED_FLOW_OPEN -> {
            state = State.TRUSTED_FLOW_BACKGROUNDED
            BackgroundPinAction.DEFER_FOR_TRUSTED_FLOW
        }
        // A second backgrounding in the same flow locks and ends the deferral.
        State.TRUSTED_FLOW_BACKGROUNDED -> {
            state = State.IDLE
            BackgroundPinAction.LOCK
        }
    }

    fun recoverDeferredLockOnForeground(): Boolean {
        // Reports true only once per deferral.
        if (state != State.TRUSTED_FLOW_BACKGROUNDED) return false
        state = State.IDLE
        return true
    }
}
