/*
 * Holds a title, outro, string aliases and topics keyed by string, all decoded with
 * kotlinx.serialization.
 */
package ru.zalnovel.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only factorsTitle is renamed on the wire, to factors_title; every other property uses its own
 * name as the key.
 */
@Serializable
data class GuestBodyCopy(
    val title: String,
    @SerialName("factors_title") val factorsTitle: String,
    val outro: String,
    val aliases: Map<String, String>,
    val topics: Map<String, GuestBodyTopic>
)
