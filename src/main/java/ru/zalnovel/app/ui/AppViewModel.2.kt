package ru.zalnovel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.zalnovel.app.data.repository.AppFailure
import ru.zalnovel.app.data.repository.AppRepository

// Email verification, password reset and support ticket actions, and the
// helpers that build their account-link and support outcomes.
// Members used here and declared elsewhere in this class:
//   private fun supportFailureMessage(failure: AppFailure): String
//   internal fun showMessage(message: String)
//   private fun runRequest(onSuccess: ((String) -> Unit)?, onFailure: ((AppFailure) -> Boolean)?, onDone: (() -> Unit)?, showLoading: Boolean, request: suspend () -> String)
private const val VERIFY_EMAIL_LINK_PREFIX = "verify:"
private const val RESET_PASSWORD_LINK_PREFIX = "reset:"
private const val MAX_SUPPORT_FILES = 5
/**
 * 26_214_400 bytes is 25 × 1024 × 1024, the 25 MB named in the over-limit message; both must
 * change together.
 */
private const val MAX_SUPPORT_TOTAL_BYTES = 26_214_400L

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var supportOutcomeRevision = 0L
    private val repository = AppRepository(application)
    private val mutableState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()

    fun resendVerification(email: String) {
        if (email.isBlank()) {
            showMessage("Введите email.")
            return
        }
        runRequest(::showMessage) {
            repository.resendVerification(email)
        }
    }

    fun verifyEmailLink(token: String) {
        val key = "$VERIFY_EMAIL_LINK_PREFIX$token"
        // Verification is skipped both while the same token is in flight and once it already has
        // an outcome, so re-delivering the same link does not verify twice or wipe the shown
        // result.
        if (state.value.accountLinkRequestKey == key || state.value.accountLinkOutcome?.key == key) return
        // The old outcome is cleared together with setting the key, so the screen never shows a
        // previous link's result for this request.
        mutableState.value = mutableState.value.copy(
            accountLinkRequestKey = key,
            accountLinkOutcome = null,
        )
        runRequest(
            onSuccess = { message ->
                mutableState.value = mutableState.value.copy(
                    accountLinkOutcome = AccountLinkOutcome(key, message, false),
                )
            },
            onFailure = { failure ->
                mutableState.value = mutableState.value.copy(
                    accountLinkOutcome = AccountLinkOutcome(
                        key = key,
                        message = accountLinkFailureMessage(failure, "подтвердить email"),
                        failed = true,
                    ),
                )
                true
            },
            onDone = {
                if (mutableState.value.accountLinkRequestKey == key) {
                    // The key is cleared only if it is still ours; a newer link may have replaced
                    // it, and clearing then would drop that request's duplicate guard.
                    mutableState.value = mutableState.value.copy(accountLinkRequestKey = null)
                }
            },
        ) {
            repository.verifyEmail(token)
        }
    }

    fun resetPasswordLink(token: String, password: String) {
        val key = "$RESET_PASSWORD_LINK_PREFIX$token"
        // Unlike verification, only an in-flight request blocks a repeat, so the same reset link
        // can be submitted again after a failure, for example with a different password.
        if (state.value.accountLinkRequestKey == key) return
        mutableState.value = mutableState.value.copy(
            accountLinkRequestKey = key,
            accountLinkOutcome = null,
        )
        runRequest(
            onSuccess = { message ->
                mutableState.value = mutableState.value.copy(
                    accountLinkOutcome = AccountLinkOutcome(key, message, false),
                )
            },
            onFailure = { failure ->
                mutableState.value = mutableState.value.copy(
                    accountLinkOutcome = AccountLinkOutcome(
                        key = key,
                        message = accountLinkFailureMessage(failure, "изменить пароль"),
                        failed = true,
                    ),
                )
                true
            },
            onDone = {
                if (mutableState.value.accountLinkRequestKey == key) {
                    mutableState.value = mutableState.value.copy(accountLinkRequestKey = null)
                }
            },
        ) {
            repository.resetPassword(token, password)
        }
    }

    fun clearAccountLinkOutcome() {
        mutableState.value = mutableState.value.copy(accountLinkRequestKey = null, accountLinkOutcome = null)
    }

    fun submitSupportTicket(email: String, subject: String, message: String, fileUris: List<String>) {
        // The count check runs synchronously and skips the request entirely; the size check needs
        // to read the files and runs later.
        if (fileUris.size > MAX_SUPPORT_FILES) {
            publishSupportOutcome("За один раз можно выбрать не более 5 файлов.", failed = true)
            return
        }
        // Clearing first keeps a stale result from showing while the new ticket is sent.
        mutableState.value = mutableState.value.copy(supportOutcome = null)
        runRequest(
            onSuccess = { response -> publishSupportOutcome(response, failed = false) },
            onFailure = { failure ->
                publishSupportOutcome(supportFailureMessage(failure), failed = true)
                true
            },
        ) {
            // Суммарный размер вложений проверяется в фоне перед отправкой обращения.
            if (repository.filesExceedTotalBytes(fileUris, MAX_SUPPORT_TOTAL_BYTES)) {
                // Thrown inside the request so the size check runs off the main thread and the
                // failure reaches onFailure like any server error.
                throw AppFailure.UploadTooLarge("Общий размер файлов не должен превышать 25 МБ.")
            }
            repository.createSupportTicket(email, subject, message, fileUris)
        }
    }

    fun clearSupportOutcome() {
        mutableState.value = mutableState.value.copy(supportOutcome = null)
    }

    private fun publishSupportOutcome(message: String, failed: Boolean) {
        // Ревизия делает каждый результат новым значением, чтобы StateFlow не отбросил
        // повторное одинаковое сообщение.
        supportOutcomeRevision += 1
        mutableState.value = mutableState.value.copy(
            supportOutcome = SupportOutcome(message, failed, supportOutcomeRevision),
        )
    }

    /**
     * Offline and rate-limit failures keep their own message; any other failure asks for a new
     * link.
     */
    private fun accountLinkFailureMessage(failure: AppFailure, action: String): String =
        when {
            failure is AppFailure.Offline -> failure.message ?: "Нет соединения с интернетом."
            failure is AppFailure.RateLimited -> failure.message ?: "Слишком много попыток. Попробуйте позже."
            // Matched on message text, so it only works while the server wording contains this
            // phrase.
            failure.message?.contains("Ссылка недействительна", ignoreCase = true) == true ->
                "Ссылка недействительна или срок её действия истёк. Запросите новую ссылку."
            else -> "Не удалось $action. Запросите новую ссылку и попробуйте ещё раз."
        }
}
