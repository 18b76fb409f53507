package ru.zalnovel.app.ui

/** UI-состояние загрузки анализа. */
data class AnalysisUploadUiState(
    val enabled: Boolean,
    val showUploadAction: Boolean,
)
