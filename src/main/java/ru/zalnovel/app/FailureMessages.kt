package ru.zalnovel.app

/**
 * The server's failure detail as shown to the user; a blank or missing detail gets the fallback.
 */
fun reportFailurePublicMessage(detail: String?): String =
    detail?.trim()?.takeIf { it.isNotEmpty() } ?: "Не удалось подготовить отчёт. Попробуйте ещё раз."

/**
 * Same rule as the report message: a detail that trims to empty, or no detail at all, gets this
 * fallback.
 */
fun recognitionFailurePublicMessage(detail: String?): String =
    detail?.trim()?.takeIf { it.isNotEmpty() }
        ?: "Не удалось распознать файлы. Внесите показатели вручную или выберите другой файл."
