package ru.zalnovel.app.ui

/** Метрики адаптивного интерфейса на основе [AppWidthClass]. */
data class AdaptiveMetrics(
    val widthClass: AppWidthClass,
    val horizontalPaddingDp: Int,
    val pageTitleSp: Int,
    val bottomLabelSp: Int,
)
