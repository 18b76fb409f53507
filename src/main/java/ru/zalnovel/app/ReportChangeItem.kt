/*
 * Private holder for a name's previous and current text, with colour, movement and status labels
 * and a priority.
 */
package ru.zalnovel.app

private data class ReportChangeItem(
    val name: String,
    val previous: String,
    val current: String,
    val color: String,
    val movement: String,
    val movementLabel: String,
    val statusKey: String,
    val statusLabel: String,
    val priority: Int,
)
