// Part of the stand-in for the app's backend (see StandInServer.kt): the catalog of services and
// analytes read from catalog.json, the assessment of values against reference zones, and the
// recognition of analytes in text read from uploaded files.
package standin.server

import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.zalnovel.app.data.api.AnalyteDto
import ru.zalnovel.app.data.api.QualitativeValueMapDto
import ru.zalnovel.app.data.api.ReferenceZoneDto
import ru.zalnovel.app.data.api.ServiceDto

internal const val COMPLEX = "complex_lab_profile"

internal class Analyte(
    val dto: AnalyteDto,
    val zones: List<ReferenceZoneDto>,
    val valueMap: List<QualitativeValueMapDto>,
    aliases: List<String>,
) {
    /** Every name the analyte may carry in a text, longest first. */
    val names = (listOf(dto.title, dto.shortTitle, dto.code) + aliases).map(::key).filter(String::isNotBlank).distinct().sortedByDescending { it.length }
    val direction: String get() = dto.directionCodes.firstOrNull { it != COMPLEX } ?: COMPLEX
    val qualitative: Boolean get() = valueMap.isNotEmpty()
}

/** A value assessed against the analyte's zones; zone is null when it can't be placed. */
internal class Assessment(val value: String, val zone: ReferenceZoneDto?)

internal fun key(text: String): String =
    text.lowercase().replace('ё', 'е').replace(Regex("[^\\p{L}\\p{N}+]+"), " ").trim()

private val numberPattern = Regex("(?<![\\d.,])\\d+(?:[.,]\\d+)?")
private val rangePattern = Regex("(?<![\\d.,])(\\d+(?:[.,]\\d+)?)\\s*[-–—]\\s*(\\d+(?:[.,]\\d+)?)")

internal fun parseNumber(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

internal fun zoneFor(value: Double, zones: List<ReferenceZoneDto>): ReferenceZoneDto? = zones.firstOrNull { zone ->
    (zone.lowerBound == null || value > zone.lowerBound!! || (value == zone.lowerBound && zone.lowerInclusive)) &&
        (zone.upperBound == null || value < zone.upperBound!! || (value == zone.upperBound && zone.upperInclusive))
}

internal class Catalog(source: String) {
    private val json = Json { ignoreUnknownKeys = true }
    private val root = json.parseToJsonElement(source).jsonObject
    val services: List<ServiceDto> = json.decodeFromJsonElement(ListSerializer(ServiceDto.serializer()), root.getValue("services"))
    val analytes: List<Analyte> = root.getValue("analytes").jsonArray.map { element ->
        val item = element.jsonObject
        Analyte(
            json.decodeFromJsonElement(AnalyteDto.serializer(), item),
            item["zones"]?.let { json.decodeFromJsonElement(ListSerializer(ReferenceZoneDto.serializer()), it) }.orEmpty(),
            item["value_map"]?.let { json.decodeFromJsonElement(ListSerializer(QualitativeValueMapDto.serializer()), it) }.orEmpty(),
            item["aliases"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
        )
    }

    fun service(code: String): ServiceDto? = services.firstOrNull { it.code == code }
    fun title(code: String): String = service(code)?.title.orEmpty()
    fun analytesOf(serviceCode: String): List<Analyte> =
        analytes.filter { serviceCode in it.dto.directionCodes }.sortedBy { it.dto.displayOrder }
    fun byCode(code: String): Analyte? = analytes.firstOrNull { it.dto.code == code }

    /** The analyte a report line or chart request names, preferring the given service's ones. */
    fun byName(name: String, serviceCode: String = COMPLEX): Analyte? {
        val wanted = key(name)
        return (analytesOf(serviceCode) + analytes).firstOrNull { wanted in it.names }
    }
}

/** The value as the catalog spells it, and the zone it falls into. */
internal fun Analyte.assess(raw: String): Assessment {
    val value = raw.trim()
    if (qualitative) {
        val wanted = key(value)
        val mapped = valueMap.firstOrNull { wanted == key(it.valueText) || wanted == key(it.valueKey) || wanted == key(it.canonicalValue) }
            ?: return Assessment(value, null)
        return Assessment(mapped.valueText, zones.firstOrNull { it.zoneCode == mapped.zoneCode } ?: ReferenceZoneDto(mapped.zoneCode, mapped.colorCode))
    }
    val range = rangePattern.matchEntire(value)
    if (range != null && dto.supportsRange) {
        val (low, high) = range.destructured
        val zones = listOfNotNull(parseNumber(low), parseNumber(high)).map { zoneFor(it, this.zones) }
        // A range spanning two zones is placed by its upper end, the farther one from the norm.
        return Assessment("${low.replace(',', '.')}-${high.replace(',', '.')}", zones.lastOrNull())
    }
    val number = parseNumber(value.trimStart('<', '>', '≤', '≥', '=', ' ')) ?: return Assessment(value, null)
    return Assessment(value.replace(',', '.'), zoneFor(number, zones))
}

/** The optimal zone as text, e.g. "120–160 г/л" or "Отрицательно". */
internal fun Analyte.reference(): String {
    if (qualitative) return valueMap.filter { it.zoneCode == "optimal" }.joinToString(", ") { it.valueText }
    val optimal = zones.firstOrNull { it.zoneCode == "optimal" } ?: return ""
    val low = optimal.lowerBound?.let(::formatNumber)
    val high = optimal.upperBound?.let(::formatNumber)
    val text = when {
        low != null && high != null -> "$low–$high"
        high != null -> (if (optimal.upperInclusive) "≤ " else "< ") + high
        low != null -> (if (optimal.lowerInclusive) "≥ " else "> ") + low
        else -> ""
    }
    return "$text ${dto.unitTitle}".trim()
}

internal fun formatNumber(value: Double): String =
    if (value == Math.floor(value)) value.toLong().toString() else value.toString().replace('.', ',')

internal fun stateLabel(zone: ReferenceZoneDto?): String = when (zone?.zoneCode) {
    null -> "Без оценки"
    "optimal" -> "В пределах нормы"
    "critical_low" -> "Значительно ниже нормы"
    "low" -> "Ниже нормы"
    "high" -> "Выше нормы"
    "critical_high" -> "Значительно выше нормы"
    else -> "Пограничное значение"
}

/** A value found in a text, with the line's raw remainder when a qualitative value wasn't matched. */
internal class Found(val analyte: Analyte, val value: String, val needsReview: Boolean)

/**
 * Matches each line of [text] to the analyte whose name it holds (longest name first, then a range
 * value to a range analyte, then the preferred service's analytes) and reads the value after
 * the name. The first value per analyte wins.
 */
internal fun Catalog.recognize(text: String, preferredService: String): List<Found> {
    val found = linkedMapOf<String, Found>()
    val preferred = analytesOf(preferredService).toSet()
    fun startsWithRange(rest: String) = rangePattern.find(rest)?.range?.first.let { it != null && it == numberPattern.find(rest)?.range?.first }
    text.lineSequence().map { it.lowercase().replace('ё', 'е') }.forEach { line ->
        // Each hit is an analyte and the rest of the line after its name.
        val hits = analytes.mapNotNull { analyte ->
            analyte.names.firstNotNullOfOrNull { name ->
                Regex("(?<![\\p{L}\\p{N}])${Regex.escape(name)}(?![\\p{L}\\p{N}])").find(line)
                    ?.let { Triple(analyte, name, line.substring(it.range.last + 1).trim().trimStart(':', ' ', '\t')) }
            }
        }
        val (analyte, _, rest) = hits.sortedWith(
            compareByDescending<Triple<Analyte, String, String>> { it.second.length }
                .thenByDescending { it.first.dto.supportsRange == startsWithRange(it.third) }
                .thenByDescending { it.first in preferred },
        ).firstOrNull() ?: return@forEach
        if (analyte.dto.code in found) return@forEach
        val item = if (analyte.qualitative) {
            val restKey = " ${key(rest)} "
            analyte.valueMap.firstOrNull { entry -> listOf(entry.valueText, entry.canonicalValue).any { " ${key(it)} " in restKey } }
                ?.let { Found(analyte, it.valueText, false) }
                ?: rest.split(Regex("\\s{2,}|\\t")).first().takeIf { it.firstOrNull()?.isLetter() == true }?.let { Found(analyte, it, true) }
        } else {
            val number = numberPattern.find(rest) ?: return@forEach
            val range = rangePattern.find(rest)?.takeIf { analyte.dto.supportsRange && startsWithRange(rest) }
            Found(analyte, (range?.let { "${it.groupValues[1]}-${it.groupValues[2]}" } ?: number.value).replace(',', '.'), false)
        }
        if (item != null) found[analyte.dto.code] = item
    }
    return found.values.toList()
}

/** The text of an uploaded file: PDFs through pdftotext, images through tesseract, the rest as text. */
internal fun extractText(bytes: ByteArray): String {
    val head = bytes.take(12).map { it.toInt() and 0xff }
    fun starts(vararg values: Int) = head.size >= values.size && values.indices.all { head[it] == values[it] }
    val isPdf = starts(0x25, 0x50, 0x44, 0x46)
    val isImage = starts(0x89, 0x50, 0x4e, 0x47) || starts(0xff, 0xd8) || starts(0x47, 0x49, 0x46) || starts(0x42, 0x4d) ||
        starts(0x49, 0x49, 0x2a) || starts(0x4d, 0x4d, 0x00, 0x2a) || (starts(0x52, 0x49, 0x46, 0x46) && head.drop(8).take(4) == listOf(0x57, 0x45, 0x42, 0x50))
    if (!isPdf && !isImage) return bytes.toString(Charsets.UTF_8)
    val file = Files.createTempFile("stand-in-upload", if (isPdf) ".pdf" else ".img").toFile()
    return try {
        file.writeBytes(bytes)
        val command = if (isPdf) listOf("pdftotext", "-layout", file.path, "-") else listOf("tesseract", file.path, "-", "-l", "rus+eng")
        val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly()
        output
    } finally {
        file.delete()
    }
}

/** stubs/server/catalog.json, which the build puts on the test classpath. */
internal fun loadCatalog(): Catalog = Catalog(StandInServer::class.java.getResource("/catalog.json")!!.readText())
