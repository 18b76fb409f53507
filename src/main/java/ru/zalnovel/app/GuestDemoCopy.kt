/*
 * Reads guest demo copy from the bundled JSON asset and chooses the topic for a preview, using
 * alias lookups before falling back to "common_lab".
 */
package ru.zalnovel.app

import android.content.Context
import kotlinx.serialization.json.Json
import ru.zalnovel.app.data.api.GuestPreviewDto

internal fun GuestBodyCopy.topicFor(preview: GuestPreviewDto): GuestBodyTopic {
    val direction = preview.directionGroups.firstOrNull()?.serviceCode
    // Candidates are tried in order (example id, aliased or raw first direction code, aliased
    // example id) and the first key present in topics wins.
    val key = listOf(
        preview.example.id,
        aliases[direction] ?: direction,
        aliases[preview.example.id],
    ).firstOrNull { key -> topics.containsKey(key) } ?: "common_lab"
    // The topics map must contain "common_lab", otherwise getValue throws.
    return topics.getValue(key)
}

internal fun guestBodyCopy(context: Context): GuestBodyCopy =
    context.assets.open("guest-demo-content.json").bufferedReader().use { reader ->
        Json.decodeFromString(GuestBodyCopy.serializer(), reader.readText())
    }
