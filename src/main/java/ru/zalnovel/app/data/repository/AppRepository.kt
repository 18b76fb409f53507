/*
 * Wraps the Retrofit API and the session store in one repository. Each network call runs inside
 * `safe`, which maps HTTP status codes and I/O errors to AppFailure types and, by default, drops
 * the stored token on a 401. Login calls write the token and user id into the session, and later
 * calls read them back. Guest calls first check that no user session exists. Uploads stream
 * content URIs through filePart with an optional byte cap, uriSizeUpTo checks sizes in advance,
 * and report drafts and recognition ids are kept in the session for 24 hours and tied to the
 * current user id.
 */
package ru.zalnovel.app.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okio.BufferedSink
import retrofit2.HttpException
import ru.zalnovel.app.data.api.AnalyteDto
import ru.zalnovel.app.data.api.ChartZonesDto
import ru.zalnovel.app.data.api.DeleteAccountRequest
import ru.zalnovel.app.data.api.EmailRequest
import ru.zalnovel.app.data.api.GuestDemoDraft
import ru.zalnovel.app.data.api.GuestEventRequest
import ru.zalnovel.app.data.api.GuestPreviewDto
import ru.zalnovel.app.data.api.GuestPreviewRequest
import ru.zalnovel.app.data.api.GuestSessionDto
import ru.zalnovel.app.data.api.LoginRequest
import ru.zalnovel.app.data.api.LoyaltyLedgerDto
import ru.zalnovel.app.data.api.ZalnoVelApi
import ru.zalnovel.app.data.api.ParseFilesResponse
import ru.zalnovel.app.data.api.PasswordResetRequest
import ru.zalnovel.app.data.api.PinDeviceRequest
import ru.zalnovel.app.data.api.PinDeviceResponse
import ru.zalnovel.app.data.api.PinLoginRequest
import ru.zalnovel.app.data.api.ProfileUpdateRequest
import ru.zalnovel.app.data.api.PushDeviceRequest
import ru.zalnovel.app.data.api.RedeemResponse
import ru.zalnovel.app.data.api.RegisterRequest
import ru.zalnovel.app.data.api.ReportDraftDto
import ru.zalnovel.app.data.api.ReportDto
import ru.zalnovel.app.data.api.ReportStatusDto
import ru.zalnovel.app.data.api.ServiceDto
import ru.zalnovel.app.data.api.TokenRequest
import ru.zalnovel.app.data.api.UserDto
import ru.zalnovel.app.data.auth.SecureSessionStore
import ru.zalnovel.app.data.auth.StoredPinDevice
import ru.zalnovel.app.data.auth.StoredReportNotice

/**
 * Has no mutable fields of its own: everything that must last between calls lives in the session
 * store, so call order matters only through what that store holds.
 */
class AppRepository(
    private val context: Context,
    private val api: ZalnoVelApi,
    private val session: SecureSessionStore,
    private val json: Json
) {
    /**
     * A session exists only when an access token is stored; a stored user id alone does not count.
     */
    fun hasSession(): Boolean = session.accessToken() != null
    fun guestDemoDraft(): GuestDemoDraft? {
        // A stored draft that fails to decode becomes null instead of throwing, and then falls
        // through to the clearing path below.
        val draft = session.guestDemoJson()?.let { runCatching { json.decodeFromString<GuestDemoDraft>(it) }.getOrNull() }
        if (draft != null && draft.expiresAt > System.currentTimeMillis()) {
            // A blank sex is replaced by a default value, so a live draft never returns a blank
            // one.
            return draft.copy(sex = draft.sex.ifBlank { "Женский" })
        }
        // Reached for missing, undecodable or expired drafts, so a stale draft is removed the
        // first time it is read.
        session.clearGuestDemo()
        return null
    }
    fun saveGuestDemoDraft(draft: GuestDemoDraft) = session.saveGuestDemoJson(json.encodeToString(draft))
    fun clearGuestDemoDraft() = session.clearGuestDemo()
    /**
     * check throws IllegalStateException when a user session exists. `safe` catches only
     * HttpException and IOException, so that exception reaches the caller unchanged, before any
     * request is sent.
     */
    suspend fun guestSession(): GuestSessionDto = safe(clearSessionOnUnauthorized = false) {
        check(!hasSession()); api.guestSession()
    }
    suspend fun guestPreview(token: String, body: GuestPreviewRequest): GuestPreviewDto =
        safe(clearSessionOnUnauthorized = false) { check(!hasSession()); api.guestPreview(token, body) }
    suspend fun guestStatus(token: String, id: String): ParseFilesResponse =
        safe(clearSessionOnUnauthorized = false) {
            check(!hasSession())
            // A 404 from the status call is thrown as GuestJobMissing; any other HTTP error is
            // rethrown for `safe` to map by status code.
            try { api.guestRecognitionStatus(token, id) } catch (error: HttpException) {
                if (error.code() == 404) throw AppFailure.GuestJobMissing() else throw error
            }
        }
    suspend fun guestEvent(token: String, event: String) {
        safe(clearSessionOnUnauthorized = false) {
            // The platform value and flag are fixed; any failure still passes through `safe`.
            api.guestEvent(token, GuestEventRequest(event, "android", true))
        }
    }
    suspend fun guestRecognize(token: String, id: String, uri: String): ParseFilesResponse =
        safe(clearSessionOnUnauthorized = false) {
            check(!hasSession())
            val parsedUri = Uri.parse(uri)
            // Guest demo accepts a single photo of at most 8 MB
            val size = uriSizeUpTo(parsedUri, 8_388_609L)
            // Unknown size (null), empty files and oversize files are all rejected before any
            // upload; for example, a 9_000_000-byte file fails here.
            if (size == null || size <= 0L || size > 8_388_608L)
                throw AppFailure.UploadTooLarge("Для демо выберите одно фото до 8 МБ.")
            // The multipart body enforces the same cap again while streaming, in case the provider
            // delivers more bytes than the size it reported.
            try { api.guestRecognition(token, id.toRequestBody("text/plain".toMediaType()), filePart(uri, "file", 8_388_608L)) }
            catch (error: HttpException) { if (error.code() in 400..499) throw AppFailure.GuestUploadRejected(errorDetail(error)) else throw error }
            catch (_: UploadCapExceeded) { throw AppFailure.UploadTooLarge("Для демо выберите одно фото до 8 МБ.") }
        }

    fun currentUserId(): Long? = session.userId()
    fun pinDevice(): StoredPinDevice? = session.pinDevice()
    fun pinEmail(): String? = session.pinDevice()?.email
    fun pendingReportKey(): String? = session.pendingReportKey()
    fun clearPendingReportKey() = session.clearPendingReportKey()
    fun reportNotices(): List<StoredReportNotice> = session.reportNotices()
    fun saveReportNotice(notice: StoredReportNotice) = session.saveReportNotice(notice)
    fun clearReportNotice(noticeId: String? = null) = session.clearReportNotice(noticeId)
    fun pendingRecognitionId(): String? = session.pendingRecognitionId()
    fun clearPendingRecognitionId() = session.clearPendingRecognitionId()
    fun reportDraft(): ReportDraftDto? {
        val raw = session.reportDraftJson() ?: return null
        // A draft is returned only if it decodes, belongs to the current user id and has not
        // expired; otherwise it is cleared and null is returned.
        return runCatching { json.decodeFromString<ReportDraftDto>(raw) }.getOrNull()
            ?.takeIf { it.userId == currentUserId() && it.expiresAt > System.currentTimeMillis() } ?: run {
            clearReportDraft(); null
        }
    }
    fun saveReportDraft(draft: ReportDraftDto) {
        // Drafts for another user, or drafts already expired, are dropped without a word, which
        // matches the checks reportDraft applies on read.
        if (draft.userId != currentUserId() || draft.expiresAt <= System.currentTimeMillis()) return
        session.saveReportDraftJson(json.encodeToString(draft))
    }
    fun clearReportDraft() = session.clearReportDraft()
    fun clearRecognitionState() { clearPendingRecognitionId(); clearReportDraft() }

    suspend fun login(identifier: String, password: String): UserDto = safe {
        // The identifier is trimmed but the password is sent as typed. Token and user id are
        // stored only after a successful response, and a 401 here clears any existing token
        // through the default `safe` setting.
        val response = api.login(LoginRequest(identifier.trim(), password))
        session.saveToken(response.accessToken)
        session.saveUserId(response.user.id)
        response.user
    }

    suspend fun register(
        email: String,
        name: String,
        phone: String,
        sex: String,
        birthDate: String,
        password: String
    ): String = safe {
        // Email, name and phone are trimmed; sex, birth date and password are sent as given, along
        // with a fixed true flag.
        api.register(
            RegisterRequest(
                email.trim(),
                name.trim(),
                phone.trim(),
                sex,
                birthDate,
                password,
                true
            )
        ).message
    }

    suspend fun forgotPassword(email: String): String = safe {
        api.forgotPassword(EmailRequest(email.trim())).message
    }

    suspend fun resendVerification(email: String): String = safe {
        api.resendVerification(EmailRequest(email.trim())).message
    }

    suspend fun verifyEmail(token: String): String = safe {
        api.verifyEmail(TokenRequest(token)).message
    }

    suspend fun resetPassword(token: String, password: String): String = safe {
        api.resetPassword(PasswordResetRequest(token, password)).message
    }

    suspend fun createSupportTicket(
        email: String,
        subject: String,
        message: String,
        fileUris: List<String>
    ): String = safe {
        val textType = "text/plain".toMediaType()
        // Text fields go as text/plain parts. Each URI becomes a "files" part with no size cap,
        // because filePart's default maxBytes is Long.MAX_VALUE.
        api.createSupportTicket(
            email.trim().toRequestBody(textType),
            subject.trim().toRequestBody(textType),
            message.trim().toRequestBody(textType),
            "true".toRequestBody(textType),
            fileUris.map { filePart(it) }
        ).message
    }

    suspend fun registerPushDevice(installationId: String): Unit = safe { api.registerPushDevice(PushDeviceRequest(installationId)) }
    suspend fun unregisterPushDevice(installationId: String): Unit = safe { api.unregisterPushDevice(installationId) }

    suspend fun pinLogin(pin: String): UserDto {
        // Fails with Server outside `safe` when no PIN device is stored. Inside,
        // clearSessionOnUnauthorized = false means a rejected PIN leaves any stored token in
        // place.
        val device = session.pinDevice() ?: throw AppFailure.Server("PIN-вход не настроен.")
        return safe(clearSessionOnUnauthorized = false) {
            val response = api.pinLogin(PinLoginRequest(device.email, device.credentialId, pin))
            session.saveToken(response.accessToken)
            session.saveUserId(response.user.id)
            response.user
        }
    }

    suspend fun me(): UserDto = safe {
        // Every successful profile fetch refreshes the stored user id, which the draft ownership
        // checks compare against.
        api.me().also { session.saveUserId(it.id) }
    }
    suspend fun updateBirthDate(birthDate: String?): UserDto = safe {
        api.updateProfile(ProfileUpdateRequest(birthDate))
    }
    suspend fun deleteAccount(password: String): String = safe {
        // The session is wiped only after the server confirms deletion; a thrown failure leaves
        // it, apart from the token cleared on a 401.
        api.deleteAccount(DeleteAccountRequest(password)).message.also { session.clearAll() }
    }
    suspend fun setupPin(pin: String): PinDeviceResponse = safe {
        // The stored credential id, if any, is sent with the new PIN, and the response's email and
        // credential id then replace the stored device.
        val existingCredentialId = session.pinDevice()?.credentialId
        api.addPinDevice(PinDeviceRequest(pin, existingCredentialId)).also { response ->
            session.savePinDevice(response.email, response.credentialId)
        }
    }
    suspend fun reports(): List<ReportDto> = safe { api.reports().items }
    suspend fun services(): List<ServiceDto> = safe { api.services().items }

    suspend fun analytes(serviceCode: String): List<AnalyteDto> = safe {
        api.analytes(serviceCode).items
    }

    suspend fun createReport(
        serviceCode: String,
        comment: String,
        manualResults: String,
        manualEntries: String,
        medications: String,
        diagnoses: String,
        pregnancyStatus: String,
        pregnancyTrimester: String,
        fileUris: List<String> = emptyList()
    ): Pair<String, ReportDto> = safe {
        val key = UUID.randomUUID().toString()
        // The key is saved as pending before the request and is also sent in the form, so
        // reportStatus can later be queried with it. It is not cleared here if the call fails.
        session.savePendingReportKey(key)
        val textType = "text/plain".toMediaType()
        val report = api.createReport(
            serviceCode.toRequestBody(textType),
            key.toRequestBody(textType),
            comment.toRequestBody(textType),
            manualResults.toRequestBody(textType),
            manualEntries.toRequestBody(textType),
            medications.toRequestBody(textType),
            diagnoses.toRequestBody(textType),
            optionalFormValue(pregnancyStatus).orEmpty().toRequestBody(textType),
            optionalFormValue(pregnancyTrimester).orEmpty().toRequestBody(textType),
            "true".toRequestBody(textType),
            if (manualResults.isBlank()) fileUris.map(::filePart) else emptyList()
        )
        key to report
    }

    suspend fun startParseFiles(
        serviceCode: String,
        fileUris: List<String>
    ): ParseFilesResponse = safe {
        val textType = "text/plain".toMediaType()
        // A pending id is reused, so a retried start keeps the same recognition id. Otherwise a
        // 32-character hex id (a UUID without dashes) is created and saved before the request.
        val recognitionId = pendingRecognitionId() ?: UUID.randomUUID().toString().replace("-", "").also(session::savePendingRecognitionId)
        val now = System.currentTimeMillis()
        // reportDraft clears a draft that belongs to another user or has expired, so in that case
        // the copy below starts from a fresh draft.
        val existingDraft = reportDraft()
        // Without a stored user id the call fails with Unauthorized before anything is uploaded.
        val userId = currentUserId() ?: throw AppFailure.Unauthorized()
        val draft = existingDraft ?: ReportDraftDto(userId, now, now + REPORT_DRAFT_TTL_MS, serviceCode)
        // The draft is marked as processing, with a fresh start time and the old result cleared,
        // before the upload. recognitionAwaitingAcceptance therefore reports true while the
        // request is still in flight, and also when it fails.
        saveReportDraft(
            draft.copy(
                savedAt = now,
                expiresAt = now + REPORT_DRAFT_TTL_MS,
                serviceCode = serviceCode,
                recognitionStatus = "processing",
                recognitionStartedAt = now,
                recognitionDismissed = false,
                recognitionResult = null
            )
        )
        val started = api.startParseFiles(
            serviceCode.toRequestBody(textType),
            recognitionId.toRequestBody(textType),
            fileUris.map(::filePart)
        )
        // A different, non-blank id from the server replaces the pending one, so later status
        // checks use the server's id.
        if (started.id.isNotBlank() && started.id != recognitionId) session.savePendingRecognitionId(started.id)
        started
    }
    suspend fun parseFilesStatus(recognitionId: String): ParseFilesResponse = safe { api.parseFilesStatus(recognitionId) }

    /**
     * Does nothing without a user id. A result is kept only for status "completed"; every other
     * status stores null. A blank serviceCode in the result falls back to the existing draft's
     * code.
     */
    fun saveRecognitionResult(result: ParseFilesResponse, status: String) {
        val uid = currentUserId() ?: return
        val now = System.currentTimeMillis()
        val existing = reportDraft()
        val draft = existing ?: ReportDraftDto(uid, now, now + REPORT_DRAFT_TTL_MS, result.serviceCode)
        saveReportDraft(draft.copy(savedAt = now, expiresAt = now + REPORT_DRAFT_TTL_MS, serviceCode = result.serviceCode.ifBlank { existing?.serviceCode.orEmpty() }, recognitionStatus = status, recognitionDismissed = false, recognitionResult = result.takeIf { status == "completed" }))
    }
    fun recognitionAwaitingAcceptance(): Boolean {
        val draft = reportDraft() ?: return false
        val startedAt = draft.recognitionStartedAt
        // Holds for 120 s after the start: started at 1_000_000, it is true at 1_119_999 and false
        // at 1_120_000.
        return draft.recognitionStatus == "processing" && startedAt > 0 && System.currentTimeMillis() - startedAt < RECOGNITION_ACCEPTANCE_GRACE_MS
    }
    suspend fun filesExceedTotalBytes(fileUris: List<String>, maxBytes: Long): Boolean = withContext(Dispatchers.IO) {
        var total = 0L
        fileUris.forEach { fileUri ->
            val uri = Uri.parse(fileUri)
            // Each file is probed only up to one byte past the remaining budget, so counting by
            // streaming stops early. Unknown sizes add 0. For example, with max 10 and a first
            // file of 7, a second file of 5 makes 12 and returns true.
            val fileBytes = uriSizeUpTo(uri, maxBytes - total + 1)
            total += fileBytes ?: 0L
            if (total > maxBytes) return@withContext true
        }
        false
    }

    suspend fun reportStatus(key: String): ReportStatusDto = safe { api.reportStatus(key) }

    suspend fun chartZones(
        serviceCode: String,
        indicator: String,
        unit: String,
        pregnancyStatus: String = "",
        pregnancyTrimester: Int? = null
    ): ChartZonesDto = safe {
        api.chartZones(serviceCode, indicator, unit, pregnancyStatus, pregnancyTrimester)
    }

    suspend fun loyaltyLedger(): LoyaltyLedgerDto = safe { api.loyaltyLedger() }

    suspend fun redeemConsultation(): RedeemResponse = safe { api.redeemConsultation() }

    suspend fun redeemAndRefresh(): Pair<UserDto, LoyaltyLedgerDto> = safe {
        // The three calls run one after another inside a single `safe`: if the redeem succeeds but
        // a refresh fails, the caller gets the failure although the redeem went through.
        api.redeemConsultation()
        api.me() to api.loyaltyLedger()
    }

    suspend fun report(id: Long): ReportDto = safe { api.report(id) }

    /**
     * The ResponseBody is returned open; the caller must read it and close it.
     */
    suspend fun pdf(id: Long): ResponseBody = safe { api.reportPdf(id) }

    fun logout() {
        // Only the token and the guest demo are cleared; the user id, PIN device, drafts and
        // pending ids stay. clearUserIdentity drops the user id separately.
        session.clearToken(); session.clearGuestDemo()
    }

    fun clearUserIdentity() { session.clearUserId() }

    private fun filePart(
        uriString: String,
        fieldName: String = "files",
        maxBytes: Long = Long.MAX_VALUE
    ): MultipartBody.Part {
        val uri = Uri.parse(uriString)
        val resolver = context.contentResolver
        // The fallback name is used when the provider returns no cursor, no row or a null display
        // name.
        var displayName = "analysis-file"

        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(0) ?: displayName
            }
        }

        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        val mediaType = mimeType.toMediaType()
        // Streams the content lazily so large files are not held in memory
        val body = object : RequestBody() {
            override fun contentType(): MediaType = mediaType

            // writeTo opens a new stream on each call, so a repeated write reads from the start.
            // contentLength is not overridden, so it stays -1 and the length is unknown.
            override fun writeTo(sink: BufferedSink) {
                val input = resolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
                input.use { stream ->
                    val buffer = ByteArray(8192)
                    var written = 0L
                    while (true) {
                        val count = stream.read(buffer)
                        if (count < 0) break
                        written += count
                        // The stream is cut as soon as the byte count passes maxBytes, which
                        // aborts the upload with an UploadCapExceeded IOException.
                        if (written > maxBytes) throw UploadCapExceeded(maxBytes)
                        sink.write(buffer, 0, count)
                    }
                }
            }
        }
        // The field name defaults to "files"; the guest upload passes "file".
        return MultipartBody.Part.createFormData(fieldName, displayName, body)
    }

    /**
     * Extends IOException so it can be thrown from writeTo; when a caller does not catch it,
     * `safe` maps it to Offline.
     */
    private class UploadCapExceeded(maxBytes: Long) : IOException("File exceeds $maxBytes bytes")

    /**
     * Tries three sources in order: the provider's SIZE column, then the asset descriptor length,
     * then counting bytes. Negative values from the first two are skipped, and null is returned
     * only when all three fail.
     */
    internal fun uriSizeUpTo(uri: Uri, maxRelevantBytes: Long): Long? {
        val resolver = context.contentResolver
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst() && sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else null
            }
        }.getOrNull()?.takeIf { it >= 0L }?.let { return it }
        /**
         * runCatching is inline, so the return inside it leaves uriSizeUpTo directly.
         */
        runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length }?.takeIf { it >= 0L }?.let { return it } }
        // Fall back to counting bytes, stopping once the limit is passed
        return runCatching {
            var total = 0L
            // Counting stops once the total passes the limit, so the result is a lower bound above
            // it: with a limit of 10_000 and full 8192-byte reads it returns 16_384. It yields
            // null if the stream is null or reading throws.
            resolver.openInputStream(uri)?.use { input -> while (true) { val count = input.read(ByteArray(8192)); if (count < 0) break; total += count; if (total > maxRelevantBytes) break }; total }
        }.getOrNull()
    }

    /**
     * By default a 401 also clears the stored token. Exceptions that are neither HTTP nor I/O
     * errors pass through unchanged.
     */
    private suspend fun <T> safe(
        clearSessionOnUnauthorized: Boolean = true,
        block: suspend () -> T
    ): T = try {
        block()
    } catch (error: HttpException) {
        // The body is read for every status, including a 401, where the detail goes unused.
        val detail = errorDetail(error)
        when (error.code()) {
            401 -> {
                if (clearSessionOnUnauthorized) session.clearToken()
                throw AppFailure.Unauthorized()
            }
            402 -> throw AppFailure.InsufficientBalance(detail)
            403 -> throw AppFailure.EmailNotVerified(detail)
            // A missing or non-numeric Retry-After gives null, which rateLimitPublicMessage treats
            // as no wait time.
            429 -> error.response()?.headers()?.get("Retry-After")?.toLongOrNull().let {
                throw AppFailure.RateLimited(it, rateLimitPublicMessage(detail, it))
            }
            else -> throw AppFailure.Server(detail)
        }
    } catch (_: IOException) {
        throw AppFailure.Offline()
    }

    private fun errorDetail(error: HttpException): String {
        val fallback = "Не удалось выполнить запрос."
        // string() uses up the error body, so the detail can be read only once per exception.
        val body = error.response()?.errorBody()?.string() ?: return fallback
        // Accepts a body of the form {"detail": "text"} or {"detail": [{"msg": ...}]}. Array
        // entries without msg are shown as raw JSON; any other shape, or a body that does not
        // parse, gives the fallback.
        return runCatching {
            val element = json.parseToJsonElement(body)
            val detail = (element as? JsonObject)?.get("detail")
            when (detail) {
                is JsonPrimitive -> detail.content
                is JsonArray -> detail.joinToString("; ") { item ->
                    val entry = item as? JsonObject
                    ((entry?.get("msg") as? JsonPrimitive)?.content ?: item.toString())
                }
                else -> fallback
            }
        }.getOrDefault(fallback)
    }

    private companion object {
        /**
         * 24 hours in milliseconds (24 × 60 × 60 × 1000).
         */
        const val REPORT_DRAFT_TTL_MS = 86_400_000L
        /**
         * 2 minutes in milliseconds.
         */
        const val RECOGNITION_ACCEPTANCE_GRACE_MS = 120_000L
    }
}

/** Форма слова «минута», согласованная с числом. */
private fun minuteWord(value: Long): String {
    // Russian plural forms: 1 and 21 take "минуту", 2–4 and 22–24 take "минуты", and 11–14 and
    // everything else take "минут"; for example 12 gives "минут".
    val word = when {
        value % 10L == 1L && value % 100L != 11L -> "минуту"
        value % 10L in 2..4 && value % 100L !in 12..14 -> "минуты"
        else -> "минут"
    }
    return word
}

fun rateLimitPublicMessage(detail: String?, retryAfterSeconds: Long?): String {
    // A null or blank detail becomes the default message.
    val safeDetail = detail?.trim()?.takeIf { it.isNotEmpty() } ?: "Слишком много попыток."
    if (retryAfterSeconds == null || retryAfterSeconds <= 0L) return safeDetail
    // A detail that already ends with a "Попробуйте через N минут…" phrase is returned as it is,
    // so the wait is never added twice.
    if (safeDetail.contains(Regex("Попробуйте через \\d+ минут(?:у|ы)?\\.?\$"))) return safeDetail
    // Rounds up to whole minutes: 61 s gives (61+59)/60 = 2, 60 s gives 1 and 1 s gives 1.
    val minutes = ((retryAfterSeconds + 59L) / 60L).coerceAtLeast(1L)
    // A trailing "Попробуйте позже" sentence and trailing dots or spaces are stripped before the
    // concrete wait is added.
    val base = safeDetail
        .replace(Regex("\\s*Попробуйте позже\\.?\$"), "")
        .trim()
        .trimEnd('.', ' ')
        .ifEmpty { "Слишком много попыток" }
    return "$base. Попробуйте через $minutes ${minuteWord(minutes)}."
}

/**
 * Not suspending, so it runs on the caller's thread; unlike filesExceedTotalBytes, files of
 * unknown size are skipped rather than counted as 0.
 */
internal fun AppRepository.exceedsTotalBytes(fileUris: List<String>, maxBytes: Long): Boolean {
    var total = 0L
    for (raw in fileUris) {
        val remaining = maxBytes - total
        val size = uriSizeUpTo(Uri.parse(raw), remaining) ?: continue
        // Checking against the remaining budget avoids overflow in currentBytes + nextFileBytes:
        // with max 10, current 7 and next 4, 4 > 3 is true.
        if (uploadTotalWouldExceedLimit(total, size, maxBytes)) return true
        total += size
    }
    return false
}

/**
 * Trims the value and returns null when nothing is left.
 */
fun optionalFormValue(value: String): String? = value.trim().takeIf { it.isNotEmpty() }

fun uploadTotalWouldExceedLimit(currentBytes: Long, nextFileBytes: Long, maxBytes: Long): Boolean =
    currentBytes > maxBytes || nextFileBytes > maxBytes - currentBytes
