/*
 * Serializable record of one report notice for a user, with optional report details.
 */
package ru.zalnovel.app.data.auth

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing createdAt takes the current time.
 */
@Serializable
data class StoredReportNotice(
    val type: String,
    val userId: Long,
    val reportId: Long?,
    val serviceTitle: String?,
    val message: String?,
    val noticeId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val reportNumber: Long? = null,
)
