/*
 * Runs one suspend request for the view model: clears the message, optionally counts it as busy,
 * passes the result to onSuccess and routes failures. AppFailure goes first to onFailure, and a
 * true return suppresses the session reset and message. Cleanup always runs, even on cancellation.
 */
package ru.zalnovel.app.ui

import java.util.concurrent.CancellationException
import ru.zalnovel.app.data.repository.AppFailure

internal suspend fun <T> AppViewModel.runRequestBody(
    showBusy: Boolean,
    onSuccess: (T) -> Unit,
    block: suspend () -> T,
    onFailure: ((AppFailure) -> Boolean)?,
    onFinally: () -> Unit,
) {
    val fallbackError = "Не удалось выполнить запрос."
    if (showBusy) {
        // A counter rather than a flag, so overlapping busy requests keep busy set until the last
        // one ends.
        activeRequests++
    }
    mutableState.value = mutableState.value.copy(
        busy = if (showBusy) true else mutableState.value.busy,
        message = null,
    )

    try {
        try {
            onSuccess(block())
        } catch (error: AppFailure) {
            val handledByCaller = onFailure?.invoke(error) == true
            // Runs even when the caller handled the error, and only if the last login identifier
            // contains '@'.
            if (error is AppFailure.EmailNotVerified && lastLoginIdentifier.contains('@')) {
                mutableState.value = mutableState.value.copy(
                    emailVerificationRequired = true,
                )
            }
            if (error is AppFailure.Unauthorized && !handledByCaller) {
                // A pinned device returns to PIN entry, otherwise to full login, and exactly one
                // error text is set.
                val withPin = repository.pinDevice() != null
                mutableState.value = mutableState.value.copy(
                    authenticated = false,
                    pinGate = withPin,
                    user = null,
                    pinError = if (withPin) {
                        "Время сессии истекло. Введите PIN-код снова."
                    } else {
                        null
                    },
                    authError = if (withPin) {
                        null
                    } else {
                        "Время сессии истекло. Войдите снова."
                    },
                )
            } else if (!handledByCaller) {
                showMessage(error.message ?: fallbackError)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation is not shown as a failure message.
            throw cancelled
        } catch (error: Exception) {
            showMessage(fallbackError)
        }
    } finally {
        if (showBusy) {
            activeRequests = (activeRequests - 1).coerceAtLeast(0)
        }
        onFinally()
        if (showBusy) {
            // With two busy requests running and one finishing, the count is 1 and busy stays
            // true.
            mutableState.value = mutableState.value.copy(
                busy = activeRequests > 0,
            )
        }
    }
}
