/*
 * Serializable wrapper for a service list; missing items decode as empty.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ServiceListDto(
    val items: List<ServiceDto> = emptyList(),
)
