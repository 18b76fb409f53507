package ru.zalnovel.app.ui

/** Метрики адаптивного интерфейса на основе [AppWidthClass]. */
data class AdaptiveMetrics(
    val widthClass: AppWidthClass,
    val horizontalPaddingDp: Int,
    val minTouchTargetDp: Int,
    val interItemGapDp: Int,
)
