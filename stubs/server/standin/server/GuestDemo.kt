// Part of the stand-in for the app's backend (see StandInServer.kt): the guest demo (session,
// preview computed from the entries, events, photo recognition).
package standin.server

import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import ru.zalnovel.app.data.api.GuestEventRequest
import ru.zalnovel.app.data.api.GuestExampleDto
import ru.zalnovel.app.data.api.GuestPreviewDto
import ru.zalnovel.app.data.api.GuestPreviewItem
import ru.zalnovel.app.data.api.GuestPreviewRequest
import ru.zalnovel.app.data.api.GuestSessionDto
import ru.zalnovel.app.data.api.GuestWarningDto
import ru.zalnovel.app.data.api.RecognitionDirectionGroupDto
import standin.server.StandInServer.HttpError

private const val GUEST_PHOTO_MAX_BYTES = 8L * 1024 * 1024

internal fun StandInServer.guestSession(): MockResponse = synchronized(lock) {
    val token = UUID.randomUUID().toString().replace("-", "")
    val expiresAt = Instant.now().plus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
    guestSessions[token] = expiresAt
    ok(GuestSessionDto(token, expiresAt.toString()), 201)
}

/** The demo session named by the X-Demo-Session header; call under lock. */
private fun StandInServer.guestToken(r: RecordedRequest): String {
    val token = r.getHeader("X-Demo-Session").orEmpty()
    if (guestSessions[token]?.isAfter(Instant.now()) != true) throw HttpError(401, "Демо-сессия истекла. Откройте демо заново.")
    return token
}

internal fun StandInServer.guestEvent(r: RecordedRequest, body: GuestEventRequest): MockResponse = synchronized(lock) {
    val token = guestToken(r)
    if (body.consent) guestEvents += token to body.event
    MockResponse().setResponseCode(204)
}

internal fun StandInServer.guestRecognition(r: RecordedRequest): MockResponse {
    val parts = r.parts()
    synchronized(lock) {
        val token = guestToken(r)
        val photo = parts.firstOrNull { it.fileName != null } ?: throw HttpError(400, "Выберите фотографию анализа.")
        if (photo.bytes.size > GUEST_PHOTO_MAX_BYTES) throw HttpError(413, "Для демо выберите одно фото до 8 МБ.")
        return startJob("guest:$token", parts.field("recognition_id"), COMPLEX, listOf(photo))
    }
}

internal fun StandInServer.guestRecognitionStatus(r: RecordedRequest, id: String): MockResponse = synchronized(lock) {
    val owner = "guest:${guestToken(r)}"
    ok(jobs[id]?.takeIf { it.owner == owner }?.response ?: throw HttpError(404, "Задание не найдено."))
}

internal fun StandInServer.guestPreview(r: RecordedRequest, body: GuestPreviewRequest): MockResponse = synchronized(lock) {
    guestToken(r)
    if (!body.consent) throw HttpError(400, "Нужно согласие на обработку данных о здоровье.")
    if (body.entries.size !in 1..80) throw HttpError(400, "Добавьте от 1 до 80 показателей.")
    val birthDate = runCatching { LocalDate.parse(body.birthDate) }.getOrNull()?.takeIf { !it.isAfter(LocalDate.now()) }
        ?: throw HttpError(400, "Укажите дату рождения.")
    val pregnant = body.pregnancyStatus == "yes"
    val context = if (pregnant) "Беременность${body.pregnancyTrimester?.let { ", $it триместр" }.orEmpty()}: референс может отличаться" else "Общий референс для взрослых"
    val items = body.entries.map { entry ->
        val analyte = catalog.byCode(entry.code)
        val assessment = analyte?.assess(entry.value)
        val direction = entry.directionCode.ifBlank { analyte?.direction.orEmpty() }
        GuestPreviewItem(
            entry.code, analyte?.dto?.title ?: entry.title, assessment?.value ?: entry.value.trim(), analyte?.dto?.unitTitle ?: entry.unit,
            analyte?.dto?.valueType ?: "numeric", entry.recognizedOnly || analyte == null, direction, catalog.title(direction),
            assessment?.zone?.colorCode ?: "unknown", stateLabel(assessment?.zone), analyte?.reference().orEmpty(), context,
        )
    }
    val directions = items.map { it.directionCode }.filter(String::isNotBlank).distinct()
    if (directions.size > 1) throw HttpError(400, "В кратком отчёте можно оставить только одно направление.")
    val counts = listOf("green", "yellow", "red", "unknown").associateWith { color -> items.count { it.color == color } }
    val assessed = items.size - counts.getValue("unknown")
    val warnings = listOfNotNull(
        items.filter { it.color == "unknown" }.takeIf { it.isNotEmpty() }
            ?.let { list -> GuestWarningDto("unassessed", "Без оценки: ${list.joinToString(", ") { it.title }}. Их разберём в полном отчёте.") },
        GuestWarningDto("pregnancy", "Во время беременности референсы меняются: краткий разбор этого не учитывает.").takeIf { pregnant },
        GuestWarningDto("age", "Референсы даны для взрослых: для детей оценка ориентировочная.")
            .takeIf { Period.between(birthDate, LocalDate.now()).years < 18 },
    )
    val example = (items.firstOrNull { it.color != "green" && it.color != "unknown" } ?: items.firstOrNull { it.color == "green" })?.let {
        GuestExampleDto(text = "${it.title}: ${it.value} ${it.unit}".trim() + " — ${it.stateLabel.lowercase()}" + (if (it.reference.isNotBlank()) " (референс ${it.reference})." else "."))
    } ?: GuestExampleDto()
    ok(
        GuestPreviewDto(
            "Оценено показателей: $assessed из ${items.size}. В пределах нормы: ${counts.getValue("green")}, требуют внимания: ${assessed - counts.getValue("green")}.",
            counts, assessed, items,
            directions.map { code -> RecognitionDirectionGroupDto(code, catalog.title(code), items.count { it.directionCode == code }) },
            warnings, listOf("Отклонения", "Динамика", "Контекст", "Следующие шаги"), example = example,
        ),
    )
}
