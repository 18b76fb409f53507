/*
 * Streams a report PDF into the app cache, one folder per id, and wipes that tree on logout.
 */
package ru.zalnovel.app.ui

import android.app.Application

import java.io.File

import okhttp3.ResponseBody

import ru.zalnovel.app.data.api.ReportDto
import ru.zalnovel.app.personalReportFilename

internal suspend fun AppViewModel.downloadPdfFile(
    id: Long,
    report: ReportDto,
    body: ResponseBody,
): File {
    val directory = File(getApplication<Application>().cacheDir, "reports/$id")
    // Existing folders are fine; its result is not checked.
    directory.mkdirs()
    val file = File(directory, personalReportFilename(report.reportNumber))
    // Both streams close even if copying throws; a same-named file is overwritten.
    body.byteStream().use { input ->
        file.outputStream().use { output ->
            input.copyTo(output)
        }
    }
    return file
}

/**
 * Removes every PDF that downloadPdfFile saved under cacheDir/reports.
 */
internal fun Application.cleanupSavedPdfAfterLogout() {
    File(cacheDir, "reports").deleteRecursively()
}
