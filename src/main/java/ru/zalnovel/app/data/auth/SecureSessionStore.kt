/*
 * Keeps session data in one private SharedPreferences file and encrypts most values with an
 * AES-GCM key kept in the Android Keystore; the user id and pending report key are stored
 * unencrypted. Every encrypted value goes through encrypt and decrypt, which share secretKey(),
 * and that method creates the key on first use under a fixed alias. Report notices are stored as
 * one encrypted JSON list, and reportNotices() is its only reader: it drops expired entries, fills
 * in missing ids, removes duplicates, caps the count, moves the older single-notice fields into
 * the list and writes the result back when anything changed. saveReportNotice and
 * clearReportNotice build on reportNotices(), and all three synchronize on the instance. A value
 * that cannot be decrypted reads as null instead of throwing.
 */
package ru.zalnovel.app.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE)
    /**
     * load(null) initializes the Keystore provider, which has to happen before getKey can be
     * called.
     */
    private val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    /**
     * ignoreUnknownKeys lets a stored notice list that has extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns null both when no token is stored and when decryption fails, so callers cannot tell
     * the two cases apart.
     */
    fun accessToken(): String? = decrypt(preferences.getString(TOKEN, null))

    fun saveToken(value: String) {
        preferences.edit().putString(TOKEN, encrypt(value)).apply()
    }

    fun clearToken() {
        preferences.edit().remove(TOKEN).apply()
    }

    fun clearUserId() {
        preferences.edit().remove(USER_ID).apply()
    }

    /**
     * -1 marks a missing id, so any negative value that was saved also reads back as null.
     */
    fun userId(): Long? = preferences.getLong(USER_ID, -1L).takeIf { it >= 0L }

    fun saveUserId(value: Long) {
        preferences.edit().putLong(USER_ID, value).apply()
    }

    fun pendingReportKey(): String? = preferences.getString(PENDING_REPORT, null)

    fun savePendingReportKey(value: String) {
        preferences.edit().putString(PENDING_REPORT, value).apply()
    }

    fun clearPendingReportKey() {
        preferences.edit().remove(PENDING_REPORT).apply()
    }

    fun pendingRecognitionId(): String? =
        decrypt(preferences.getString(PENDING_RECOGNITION, null))

    fun savePendingRecognitionId(value: String) {
        preferences.edit().putString(PENDING_RECOGNITION, encrypt(value)).apply()
    }

    fun clearPendingRecognitionId() {
        preferences.edit().remove(PENDING_RECOGNITION).apply()
    }

    fun reportDraftJson(): String? = decrypt(preferences.getString(REPORT_DRAFT, null))

    fun guestDemoJson(): String? = decrypt(preferences.getString("guest_demo_v1", null))

    fun saveGuestDemoJson(value: String) {
        preferences.edit().putString("guest_demo_v1", encrypt(value)).apply()
    }

    fun clearGuestDemo() {
        preferences.edit().remove("guest_demo_v1").apply()
    }

    fun saveReportDraftJson(value: String) {
        preferences.edit().putString(REPORT_DRAFT, encrypt(value)).apply()
    }

    fun clearReportDraft() {
        preferences.edit().remove(REPORT_DRAFT).apply()
    }

    @Synchronized
    fun reportNotices(): List<StoredReportNotice> {
        // A list that cannot be decrypted or decoded becomes null, and the method then treats it
        // as if no list were stored.
        val stored = decrypt(preferences.getString(REPORT_NOTICES, null))?.let {
            runCatching { json.decodeFromString(ListSerializer(StoredReportNotice.serializer()), it) }
                .getOrNull()
        }
        val notices = stored ?: legacyReportNotice()?.let(::listOf).orEmpty()
        // Read after the legacy notice takes its createdAt, so its age is never below zero.
        val now = System.currentTimeMillis()
        val fresh = notices
            .filter { notice ->
                val age = now - notice.createdAt
                // With a limit of 86,400,000 ms, a notice exactly 24 hours old is kept and one a
                // millisecond older is dropped, and so is a notice whose createdAt lies in the
                // future.
                age >= 0L && age <= REPORT_NOTICE_MAX_AGE_MS
            }
            .map(::normalizeReportNotice)
            .distinctBy { notice -> notice.noticeId }
            .takeLast(REPORT_NOTICE_MAX_ITEMS)
        // Writes back when the list was missing or when filtering changed it; writing an empty
        // list removes the key.
        if (stored == null || fresh != notices) {
            persistReportNotices(fresh)
        }
        // The legacy fields are removed on every call, after any migrated notice has been written
        // into the list.
        clearLegacyReportNotice()
        return fresh
    }

    private fun legacyReportNotice(): StoredReportNotice? {
        // A legacy notice exists only if its type field is set; a missing user id becomes -1 and a
        // missing report id becomes null.
        val type = preferences.getString(NOTICE_TYPE, null) ?: return null
        return StoredReportNotice(
            type = type,
            userId = preferences.getLong(NOTICE_USER_ID, -1L),
            reportId = preferences.getLong(NOTICE_REPORT_ID, -1L).takeIf { it >= 0L },
            serviceTitle = preferences.getString(NOTICE_SERVICE_TITLE, null),
            message = preferences.getString(NOTICE_MESSAGE, null),
        )
    }

    @Synchronized
    fun saveReportNotice(notice: StoredReportNotice) {
        // Normalizing first means the duplicate filter below compares against the final id.
        val updated = normalizeReportNotice(notice)
        // A notice with the same id is removed and the new one appended at the end, so with 20
        // notices already stored, adding a new id drops the oldest.
        val notices = reportNotices()
            .filterNot { it.noticeId == updated.noticeId }
            .plus(updated)
            .takeLast(REPORT_NOTICE_MAX_ITEMS)
        persistReportNotices(notices)
    }

    @Synchronized
    fun clearReportNotice(noticeId: String? = null) {
        // A null or blank id clears every notice, including the legacy fields.
        if (noticeId.isNullOrBlank()) {
            preferences.edit().remove(REPORT_NOTICES).apply()
            clearLegacyReportNotice()
            return
        }
        // Reading through reportNotices() also prunes expired notices before this one is removed.
        val updated = reportNotices().filterNot { it.noticeId == noticeId }
        persistReportNotices(updated)
    }

    private fun normalizeReportNotice(notice: StoredReportNotice): StoredReportNotice {
        // For example, reportId 42 gives "report-ready-42"; with no reportId and a blank title,
        // createdAt 1000 gives "report-error-1000"; otherwise the title is used, so two error
        // notices with the same title replace each other.
        val id = notice.noticeId.ifBlank {
            when {
                notice.reportId != null -> "report-ready-${notice.reportId}"
                notice.serviceTitle.isNullOrBlank() -> "report-error-${notice.createdAt}"
                else -> "report-error-${notice.serviceTitle}"
            }
        }
        return notice.copy(noticeId = id)
    }

    private fun persistReportNotices(notices: List<StoredReportNotice>) {
        // Removing the key instead of storing an empty list means the next read sees no list and
        // checks the legacy fields again.
        if (notices.isEmpty()) {
            preferences.edit().remove(REPORT_NOTICES).apply()
            return
        }
        preferences.edit()
            .putString(
                REPORT_NOTICES,
                encrypt(json.encodeToString(ListSerializer(StoredReportNotice.serializer()), notices)),
            )
            .apply()
    }

    private fun clearLegacyReportNotice() {
        preferences.edit()
            .remove(NOTICE_TYPE)
            .remove(NOTICE_USER_ID)
            .remove(NOTICE_REPORT_ID)
            .remove(NOTICE_SERVICE_TITLE)
            .remove(NOTICE_MESSAGE)
            .apply()
    }

    fun pinDevice(): StoredPinDevice? {
        // Returns null if either value is missing or cannot be decrypted.
        val email = decrypt(preferences.getString(PIN_EMAIL, null)) ?: return null
        val credentialId = decrypt(preferences.getString(PIN_CREDENTIAL, null)) ?: return null
        return StoredPinDevice(email, credentialId)
    }

    fun savePinDevice(email: String, credentialId: String) {
        // Both values are written in one edit, so they are applied together.
        preferences.edit()
            .putString(PIN_EMAIL, encrypt(email))
            .putString(PIN_CREDENTIAL, encrypt(credentialId))
            .apply()
    }

    fun clearAll() {
        // Removes every value in this preferences file; the Keystore key stays.
        preferences.edit().clear().apply()
    }

    private fun secretKey(): SecretKey {
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE,
        )
        // GCM with no padding matches TRANSFORMATION, which encrypt and decrypt both use.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed here, so the cipher generates a new one for each value, and the code
        // reads it back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // Stored as the IV followed by the ciphertext.
        val encrypted = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun decrypt(value: String?): String? {
        if (value.isNullOrBlank()) return null
        return runCatching {
            val bytes = Base64.decode(value, Base64.NO_WRAP)
            // Input shorter than IV_SIZE throws, and the exception is caught, so the result is
            // null.
            val iv = bytes.copyOfRange(0, IV_SIZE)
            val encrypted = bytes.copyOfRange(IV_SIZE, bytes.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(128, iv),
            )
            cipher.doFinal(encrypted).toString(Charsets.UTF_8)
        }.getOrNull()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        /**
         * Every encrypted field uses this alias, so a value encrypted under another key reads as
         * null.
         */
        const val KEY_ALIAS = "moi_puls_session_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TOKEN = "token"
        const val USER_ID = "user_id"
        const val PIN_EMAIL = "pin_email"
        const val PIN_CREDENTIAL = "pin_credential"
        const val PENDING_REPORT = "pending_report_key"
        const val PENDING_RECOGNITION = "pending_recognition_id"
        const val REPORT_DRAFT = "report_draft_v1"
        const val REPORT_NOTICES = "report_notices_v2"
        /**
         * These keys belong to the older single-notice format; they are only read for migration
         * and then cleared.
         */
        const val NOTICE_TYPE = "report_notice_type"
        const val NOTICE_USER_ID = "report_notice_user_id"
        const val NOTICE_REPORT_ID = "report_notice_id"
        const val NOTICE_SERVICE_TITLE = "report_notice_service_title"
        const val NOTICE_MESSAGE = "report_notice_message"
        const val REPORT_NOTICE_MAX_AGE_MS = 24 * 60 * 60 * 1000L
        const val REPORT_NOTICE_MAX_ITEMS = 20
        /**
         * The IV is 12 bytes and sits at the start of each stored value.
         */
        const val IV_SIZE = 12
    }
}
