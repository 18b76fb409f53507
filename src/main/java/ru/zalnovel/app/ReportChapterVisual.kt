/*
 * Private pairing of a drawable resource id with its text label.
 */
package ru.zalnovel.app

import androidx.annotation.DrawableRes

private data class ReportChapterVisual(
    @DrawableRes val drawable: Int,
    val label: String,
)
