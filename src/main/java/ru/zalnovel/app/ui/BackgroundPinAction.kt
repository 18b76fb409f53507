/*
 * Names the two results of BackgroundPinGuard.onBackground: lock now, or defer the lock.
 */
package ru.zalnovel.app.ui

internal enum class BackgroundPinAction { LOCK, DEFER_FOR_TRUSTED_FLOW }
