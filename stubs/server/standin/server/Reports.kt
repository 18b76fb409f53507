// Part of the stand-in for the app's backend (see StandInServer.kt): reports (creation, processing,
// their text and PDF) and the recognition of uploaded files.
package standin.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import ru.zalnovel.app.data.api.ParseFilesResponse
import ru.zalnovel.app.data.api.ParsedAnalyteDto
import ru.zalnovel.app.data.api.RecognitionDirectionGroupDto
import ru.zalnovel.app.data.api.ReportBatchStatusDto
import ru.zalnovel.app.data.api.ReportDto
import ru.zalnovel.app.data.api.ReportListDto
import ru.zalnovel.app.data.api.ReportStatusDto
import ru.zalnovel.app.data.api.ReportStatusFailureDto
import ru.zalnovel.app.data.api.ReportStatusRequestDto
import standin.server.StandInServer.HttpError
import standin.server.StandInServer.Part

internal class Entry(val analyte: Analyte?, val title: String, val value: String, val unit: String, val direction: String)

internal class Report(
    val id: Long,
    val ownerId: Long,
    val number: Long,
    val key: String,
    val batchPosition: Int,
    val serviceCode: String,
    val serviceTitle: String,
    val createdAt: String,
    val context: List<String>,
    var entries: List<Entry>,
    val files: List<ByteArray>,
) {
    var status = "processing"
    var comment = ""
    var result = ""
    var error: String? = null
    fun dto() = ReportDto(id, serviceCode, serviceTitle, status, createdAt, comment, result, number, key)
}

/** A recognition job; owner is "user:<id>" or "guest:<token>". */
internal class Job(val owner: String, var response: ParseFilesResponse)

private const val MAX_UPLOAD_BYTES = 25L * 1024 * 1024
private const val DISCLAIMER = "Сервис не ставит диагноз и не назначает лечение. Платформа структурирует лабораторные данные и помогает понять показатели в пределах информационного анализа."

internal fun List<Part>.field(name: String) = firstOrNull { it.name == name && it.fileName == null }?.text.orEmpty()

internal fun StandInServer.dropUserData(accountId: Long) {
    reports.removeAll { it.ownerId == accountId }
    jobs.values.removeAll { it.owner == "user:$accountId" }
}

private fun checkUploads(files: List<Part>) {
    if (files.size > 8) throw HttpError(400, "За один раз можно выбрать не более 8 файлов.")
    if (files.sumOf { it.bytes.size.toLong() } > MAX_UPLOAD_BYTES) throw HttpError(413, "Общий размер файлов не должен превышать 25 МБ.")
}

private fun entry(analyte: Analyte?, title: String, value: String, unit: String, direction: String = ""): Entry? {
    if (value.isBlank() || (analyte == null && title.isBlank())) return null
    return Entry(
        analyte, analyte?.dto?.title ?: title.trim(), analyte?.assess(value)?.value ?: value.trim(), analyte?.dto?.unitTitle ?: unit.trim(),
        direction.ifBlank { analyte?.direction ?: COMPLEX },
    )
}

/** Typed values: manual_entries as a JSON array of entries, else manual_results lines "Название: значение единица". */
private fun StandInServer.typedEntries(entriesJson: String, results: String, serviceCode: String): List<Entry> {
    val fromJson = runCatching { json.parseToJsonElement(entriesJson).jsonArray }.getOrNull().orEmpty().mapNotNull { element ->
        val item = element as? JsonObject ?: return@mapNotNull null
        fun text(vararg names: String) = names.firstNotNullOfOrNull { (item[it] as? JsonPrimitive)?.content }.orEmpty()
        val title = text("title_ru", "title")
        entry(catalog.byCode(text("code")) ?: catalog.byName(title, serviceCode), title, text("value"), text("unit_title", "unit"), text("direction_code"))
    }
    if (fromJson.isNotEmpty()) return fromJson
    return results.lines().mapNotNull { line ->
        val name = line.trim().removePrefix("- ").substringBefore(':', "")
        val rest = line.substringAfter(':', "").trim()
        val analyte = catalog.byName(name, serviceCode)
        val value = if (analyte?.qualitative == true) rest else Regex("^[<>≤≥=]*\\s*\\d+(?:[.,]\\d+)?(?:\\s*[-–—]\\s*\\d+(?:[.,]\\d+)?)?").find(rest)?.value ?: rest
        entry(analyte, name, value, rest.removePrefix(value))
    }
}

internal fun StandInServer.createReport(r: RecordedRequest): MockResponse {
    val parts = r.parts()
    val files = parts.filter { it.fileName != null }
    synchronized(lock) {
        val account = user(r)
        val key = parts.field("idempotency_key").ifBlank { throw HttpError(400, "Не указан ключ идемпотентности.") }
        // A repeated key answers with the (first) report it created, charging nothing.
        reports.firstOrNull { it.ownerId == account.id && it.key == key }?.let { return ok(it.dto()) }
        val service = catalog.service(parts.field("service_code")) ?: throw HttpError(400, "Выберите направление отчёта.")
        if (parts.field("health_data_consent") != "true") throw HttpError(400, "Нужно согласие на обработку данных о здоровье.")
        val entries = typedEntries(parts.field("manual_entries"), parts.field("manual_results"), service.code)
        if (entries.isEmpty() && files.isEmpty()) throw HttpError(400, "Добавьте результаты анализов.")
        checkUploads(files)
        // The complex profile makes one report, and costs one credit, per direction of its values.
        val batch = if (service.code == COMPLEX && entries.isNotEmpty()) entries.groupBy { it.direction }.toList() else listOf(service.code to entries)
        if (account.credits < batch.size) {
            throw HttpError(402, "Недостаточно отчётов на балансе: нужно ${batch.size}, доступно ${account.credits}. Пополните баланс.")
        }
        account.credits -= batch.size
        val pregnancy = when (parts.field("pregnancy_status")) {
            "yes" -> "да" + parts.field("pregnancy_trimester").takeIf { it.isNotBlank() }?.let { ", триместр $it" }.orEmpty()
            "no" -> "нет"
            else -> ""
        }
        val context = listOf("Комментарий" to "comment", "Препараты" to "medications", "Диагнозы" to "diagnoses")
            .map { (label, name) -> label to parts.field(name) }.plus("Беременность" to pregnancy)
            .filter { it.second.isNotBlank() }.map { (label, value) -> "$label: ${value.replace('\n', ' ')}" }
        val created = batch.mapIndexed { index, (code, group) ->
            Report(
                newId(), account.id, ++account.reportCount, key, index + 1, code, catalog.title(code), now(), context,
                group, if (entries.isEmpty()) files.map { it.bytes } else emptyList(),
            )
        }
        reports += created
        created.forEach { report -> worker.schedule({ process(report) }, processingDelayMs, TimeUnit.MILLISECONDS) }
        return ok(created.first().dto(), 201)
    }
}

/** Reads the files if no values were typed, then writes the comment and the text, or fails the report. */
private fun StandInServer.process(report: Report) {
    val found = report.files.flatMap { bytes -> runCatching { catalog.recognize(extractText(bytes), report.serviceCode) }.getOrDefault(emptyList()) }
        .filter { report.serviceCode in it.analyte.dto.directionCodes }.distinctBy { it.analyte.dto.code }
    synchronized(lock) {
        val account = accounts[report.ownerId] ?: return
        val entries = report.entries.ifEmpty { found.mapNotNull { entry(it.analyte, "", it.value, "") } }
        val failure = account.failNext?.also { account.failNext = null }
            ?: "В файлах не найдены показатели направления «${report.serviceTitle}». Внесите значения вручную.".takeIf { entries.isEmpty() }
        if (failure != null) {
            report.status = "failed"
            report.error = failure
            account.credits += 1
            return
        }
        report.entries = entries
        val previous = reports.filter { it.ownerId == report.ownerId && it.serviceCode == report.serviceCode && it.status == "completed" && it.number < report.number }
            .maxByOrNull { it.number }
        report.comment = buildString {
            if (report.context.isNotEmpty()) append("## Анамнез и комментарий\n${report.context.joinToString("\n")}\n\n")
            append("## Ручной ввод анализов\n")
            entries.forEach { append("${it.title.replace(':', ' ')}: ${it.value} ${it.unit}".trim()).append('\n') }
        }.trim()
        report.result = reportText(report, previous)
        report.status = "completed"
    }
}

private fun reportText(report: Report, previous: Report?): String = buildString {
    val rows = report.entries.map { it to it.analyte?.assess(it.value) }
    val assessed = rows.filter { it.second?.zone != null }
    val deviations = assessed.filter { it.second?.zone?.zoneCode != "optimal" }
    fun shown(entry: Entry, value: String?) = "${(value ?: entry.value).replace('-', '–')} ${entry.unit}".trim()
    append("## Общая оценка\n")
    append("Отчёт №${report.number}, направление «${report.serviceTitle}». Показателей: ${rows.size}; ")
    append("в пределах нормы: ${assessed.size - deviations.size}, вне нормы: ${deviations.size}, без оценки: ${rows.size - assessed.size}.\n\n")
    append("## Показатели\n| Показатель | Значение | Референс | Оценка |\n|---|---|---|---|\n")
    rows.forEach { (entry, assessment) ->
        val cells = listOf(entry.title, shown(entry, assessment?.value), entry.analyte?.reference().orEmpty().ifBlank { "—" }, stateLabel(assessment?.zone))
        append(cells.joinToString(" | ", "| ", " |") { it.replace('|', '/') }).append('\n')
    }
    append("\n## Отклонения\n")
    if (deviations.isEmpty()) append("Все оценённые показатели находятся в пределах референсных значений.\n")
    deviations.forEach { (entry, assessment) ->
        append("- **${entry.title}**: ${shown(entry, assessment?.value)} — ${stateLabel(assessment?.zone).lowercase()} (референс ${entry.analyte?.reference()}).\n")
    }
    append("\n## Динамика\n")
    val changes = previous?.entries.orEmpty().mapNotNull { before ->
        val now = report.entries.firstOrNull { it.analyte != null && it.analyte == before.analyte } ?: return@mapNotNull null
        val (old, new) = listOf(before, now).map { parseNumber(it.analyte!!.assess(it.value).value.trimStart('<', '>', '≤', '≥', '=')) ?: return@mapNotNull null }
        val trend = when { new > old -> "рост" ; new < old -> "снижение"; else -> "без изменений" }
        "- ${now.title}: ${formatNumber(old)} → ${formatNumber(new)} ${now.unit} ($trend)"
    }
    when {
        previous == null -> append("Это первый отчёт по направлению: динамика появится со следующими анализами.\n")
        changes.isEmpty() -> append("С отчётом №${previous.number} нет общих числовых показателей.\n")
        else -> append("По сравнению с отчётом №${previous.number}:\n\n${changes.joinToString("\n")}\n")
    }
    append("\n## Контекст\n")
    if (report.context.isEmpty()) append("Дополнительные сведения не указаны.\n") else append(report.context.joinToString("\n") { "- $it" }).append('\n')
    append("\n## Следующие шаги\n")
    if (deviations.isNotEmpty()) append("- Обсудите с врачом: ${deviations.joinToString(", ") { it.first.title }}.\n")
    if (assessed.size < rows.size) append("- Для показателей без оценки уточните референс в своей лаборатории.\n")
    append("- Сдавайте повторные анализы в одной лаборатории, чтобы динамика была сопоставимой.\n\n")
    append(DISCLAIMER)
}

internal fun StandInServer.reports(r: RecordedRequest): MockResponse = synchronized(lock) {
    val account = user(r)
    ok(ReportListDto(reports.filter { it.ownerId == account.id }.sortedByDescending { it.number }.map { it.dto() }))
}

private fun StandInServer.ownReport(r: RecordedRequest, id: String): Report {
    val account = user(r)
    return reports.firstOrNull { it.id == id.toLongOrNull() && it.ownerId == account.id } ?: throw HttpError(404, "Отчёт не найден.")
}

internal fun StandInServer.report(r: RecordedRequest, id: String): MockResponse = synchronized(lock) { ok(ownReport(r, id).dto()) }

internal fun StandInServer.reportStatus(r: RecordedRequest, key: String): MockResponse = synchronized(lock) {
    val account = user(r)
    val batch = reports.filter { it.ownerId == account.id && it.key == key }.ifEmpty { throw HttpError(404, "Запрос не найден.") }
    val completed = batch.filter { it.status == "completed" }.map { ReportStatusRequestDto(it.id, it.serviceTitle, it.number) }
    val failures = batch.filter { it.status == "failed" }
        .map { ReportStatusFailureDto(it.id, it.serviceCode, it.serviceTitle, it.batchPosition, it.error) }
    val status = when {
        batch.any { it.status == "processing" } -> "processing"
        completed.isNotEmpty() -> "completed"
        else -> "failed"
    }
    val done = status != "processing"
    ok(
        ReportStatusDto(
            status, completed.firstOrNull().takeIf { done }, completed.takeIf { done }.orEmpty(), failures.takeIf { done }.orEmpty(),
            ReportBatchStatusDto("batch-${batch.first().id}"), failures.firstOrNull()?.error.takeIf { status == "failed" },
        ),
    )
}

internal fun StandInServer.reportPdf(r: RecordedRequest, id: String): MockResponse {
    val report = synchronized(lock) { ownReport(r, id) }
    if (report.status != "completed") throw HttpError(409, "Отчёт ещё не готов.")
    return bytes(pdf("Отчёт №${report.number}: ${report.serviceTitle}", report.createdAt.take(10), report.result), "application/pdf")
}

/** A PDF of the report's markdown: headings in bold, table rows and list items as lines. */
private fun pdf(title: String, date: String, text: String): ByteArray = PDDocument().use { document ->
    val regular = PDType0Font.load(document, File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))
    val bold = PDType0Font.load(document, File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"))
    val size = 11f
    val margin = 50f
    val width = PDRectangle.A4.width - 2 * margin
    val lines = (listOf("# $title", date, "") + text.lines()).flatMap { raw ->
        val line = raw.trim().replace('\t', ' ')
        val heading = line.startsWith("#") || (line.startsWith("**") && line.endsWith("**") && line.length > 4)
        val shown = when {
            heading -> line.trimStart('#').trim()
            Regex("^\\|?\\s*:?-{2,}.*").matches(line) -> return@flatMap emptyList()
            line.startsWith("|") -> line.trim('|').split('|').joinToString("  ·  ") { it.trim() }
            line.startsWith("- ") -> "• " + line.drop(2)
            else -> line
        }.replace("**", "").replace("`", "")
        val font = if (heading) bold else regular
        val safe = shown.filter { char -> runCatching { font.encode(char.toString()) }.isSuccess }
        val wrapped = mutableListOf("")
        safe.split(' ').forEach { word ->
            val candidate = if (wrapped.last().isEmpty()) word else "${wrapped.last()} $word"
            if (font.getStringWidth(candidate) / 1000 * size <= width || wrapped.last().isEmpty()) wrapped[wrapped.lastIndex] = candidate else wrapped += word
        }
        wrapped.map { it to font }
    }
    lines.chunked(((PDRectangle.A4.height - 2 * margin) / (size * 1.4f)).toInt()).forEach { pageLines ->
        val page = PDPage(PDRectangle.A4)
        document.addPage(page)
        PDPageContentStream(document, page).use { stream ->
            stream.beginText()
            stream.setLeading(size * 1.4f)
            stream.newLineAtOffset(margin, PDRectangle.A4.height - margin)
            pageLines.forEach { (line, font) ->
                stream.setFont(font, size)
                stream.showText(line)
                stream.newLine()
            }
            stream.endText()
        }
    }
    ByteArrayOutputStream().also { document.save(it) }.toByteArray()
}

// Recognition

internal fun StandInServer.startParseFiles(r: RecordedRequest): MockResponse {
    val parts = r.parts()
    val files = parts.filter { it.fileName != null }
    synchronized(lock) {
        val account = user(r)
        val service = catalog.service(parts.field("service_code")) ?: throw HttpError(400, "Сначала выберите направление отчёта.")
        if (files.isEmpty()) throw HttpError(400, "Выберите файлы с результатами анализов.")
        checkUploads(files)
        return startJob("user:${account.id}", parts.field("recognition_id"), service.code, files)
    }
}

internal fun StandInServer.parseFilesStatus(r: RecordedRequest, id: String): MockResponse = synchronized(lock) {
    val owner = "user:${user(r).id}"
    ok(jobs[id]?.takeIf { it.owner == owner }?.response ?: throw HttpError(404, "Распознавание не найдено."))
}

/** Starts (or, for a repeated id of the same owner, answers) a job that reads [files] in the background; call under lock. */
internal fun StandInServer.startJob(owner: String, requestedId: String, serviceCode: String, files: List<Part>): MockResponse {
    jobs[requestedId]?.takeIf { it.owner == owner }?.let { return ok(it.response) }
    val id = requestedId.takeIf { it.isNotBlank() && it !in jobs } ?: UUID.randomUUID().toString().replace("-", "")
    val title = catalog.title(serviceCode)
    val job = Job(owner, ParseFilesResponse(id, "processing", message = "Распознаём файлы…", serviceCode = serviceCode, serviceTitle = title))
    jobs[id] = job
    worker.schedule({
        val found = catalog.recognize(files.joinToString("\n") { runCatching { extractText(it.bytes) }.getOrDefault("") }, serviceCode)
        val result = recognitionResult(id, serviceCode, found)
        synchronized(lock) { job.response = result }
    }, processingDelayMs, TimeUnit.MILLISECONDS)
    return ok(job.response, 202)
}

private fun StandInServer.recognitionResult(id: String, requested: String, found: List<Found>): ParseFilesResponse {
    if (found.isEmpty()) {
        return ParseFilesResponse(
            id, "failed", "Не удалось найти показатели анализов в файлах. Проверьте, что текст читается, или внесите значения вручную.",
            serviceCode = requested, serviceTitle = catalog.title(requested),
        )
    }
    // Nothing of the chosen direction but everything of one other: the recognition switches to it.
    val directions = found.map { it.analyte.direction }.distinct()
    val service = if (found.none { requested in it.analyte.dto.directionCodes } && directions.size == 1) directions.single() else requested
    val items = found.map { item ->
        val dto = item.analyte.dto
        ParsedAnalyteDto(
            dto.code, dto.title, JsonPrimitive(item.value), dto.unitTitle, dto.valueType, service !in dto.directionCodes,
            dto.supportsRange, item.analyte.direction, catalog.title(item.analyte.direction),
        )
    }
    val recognizedOnly = items.count { it.recognizedOnly }
    val review = found.count { it.needsReview }
    val groups = items.groupBy { it.directionCode }.map { (code, list) -> RecognitionDirectionGroupDto(code, catalog.title(code), list.size) }
    val cost = if (service == COMPLEX) groups.size else 1
    return ParseFilesResponse(
        id, "completed", items = items, message = "Найдено показателей: ${items.size}.",
        serviceCode = service, serviceTitle = catalog.title(service), serviceChanged = service != requested,
        catalogItems = items.size - recognizedOnly, recognizedOnlyItems = recognizedOnly, qualitativeReviewItems = review,
        needsReview = recognizedOnly > 0 || review > 0,
        directionGroups = groups, reportCreditCost = cost,
        reportChargeMessage = if (cost > 1) "Найдены показатели нескольких направлений ($cost): за каждое с баланса спишется один отчёт." else "",
    )
}
