/*
 * A closed set of app errors, each an Exception with a user-facing message, so callers can handle
 * every case with an exhaustive when.
 */
package ru.zalnovel.app.data.repository

sealed class AppFailure(message: String) : Exception(message) {
    class Unauthorized : AppFailure("Требуется авторизация.")
    class InsufficientBalance(message: String) : AppFailure(message)
    class UploadTooLarge(message: String) : AppFailure(message)
    /**
     * retryAfterSeconds is nullable, so a rate limit can be reported without a wait time.
     */
    class RateLimited(val retryAfterSeconds: Long?, message: String) : AppFailure(message)
    class GuestUploadRejected(message: String) : AppFailure(message)
    class Offline : AppFailure("Нет соединения с интернетом.")
    class Server(message: String) : AppFailure(message)
    class EmailNotVerified(message: String) : AppFailure(message)
    class GuestJobMissing : AppFailure("Задание не найдено. Выберите фотографию снова или внесите показатели вручную.")
}
