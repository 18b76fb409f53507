package ru.zalnovel.app

import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

internal suspend fun logoutWithCleanup(
    unregisterPush: suspend () -> Unit,
    clearLocalSession: () -> Unit,
) {
    try {
        // Waits at most 1.5 seconds; a timeout yields null instead of throwing, so logout
        // proceeds.
        withTimeoutOrNull(1_500) { unregisterPush() }
    } catch (failure: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the generic catch.
        throw failure
    } catch (ignored: Exception) {
        // Unregistration errors are ignored; the local session is cleared regardless.
    } finally {
        // Runs even on cancellation or failure, so the local session is always cleared.
        clearLocalSession()
    }
}
