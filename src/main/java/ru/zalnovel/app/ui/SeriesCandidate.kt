package ru.zalnovel.app.ui

/** Серия показателя с накопленными точками. */
data class SeriesCandidate(
    val name: String,
    val unit: String,
    val points: MutableList<PendingPoint> = mutableListOf(),
)
