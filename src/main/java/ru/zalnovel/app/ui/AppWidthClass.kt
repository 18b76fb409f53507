/*
 * Declares three width classes, Narrow, Compact and Medium, in that order.
 */
package ru.zalnovel.app.ui

enum class AppWidthClass { Narrow, Compact, Medium }
