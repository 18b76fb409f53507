/*
 * Key that is equal only when both name and unit match.
 */
package ru.zalnovel.app.ui

data class ZoneKey(val name: String, val unit: String)
