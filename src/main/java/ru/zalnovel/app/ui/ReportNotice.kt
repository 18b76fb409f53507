package ru.zalnovel.app.ui

/** Уведомление об отчёте. */
data class ReportNotice(
    val type: String,
    val userId: Long? = null,
    val reportId: Long? = null,
    val serviceTitle: String? = null,
    val message: String? = null,
    val noticeId: String = "",
    val reportNumber: Long? = null,
)
