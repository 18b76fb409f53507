/*
 * Turns report markdown into titled sections of paragraph, bullet-list and table blocks, and pulls
 * lab indicators out of a comment's text. structuredSections first runs
 * normalizeLaboratoryProfileTerminology and stripProductDisclaimer on the text, then splits it at
 * headings and hands each section's lines to parseBlocks. sections flattens that same structure
 * into plain text. labIndicators picks lines from chosen headed parts via contextSection and
 * parses "name: value" lines, and indicators keeps only the single-number results.
 */
package ru.zalnovel.app.ui

object ReportTextParser {
    private val productDisclaimers = listOf(
        "Сервис не ставит диагноз и не назначает лечение. Платформа структурирует лабораторные данные и помогает понять показатели в пределах информационного анализа.",
        "Сервис не ставит диагноз и не назначает лечение. Он структурирует лабораторные данные и помогает понять показатели в пределах информационного анализа."
    )

    private val laboratoryProfileForms = mapOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to ""
    )
    /**
     * Alternatives are sorted longest first, so a longer form wins over a shorter one that is its
     * prefix.
     */
    private val laboratoryProfilePattern = Regex(
        laboratoryProfileForms.keys
            .sortedByDescending { it.length }
            .joinToString("|"),
        RegexOption.IGNORE_CASE
    )

    /**
     * Each section holds an ordered list of these blocks, in the order parseBlocks met them in the
     * source.
     */
    sealed interface Block {
        data class Paragraph(val text: String) : Block
        data class BulletList(val items: List<String>) : Block
        data class Table(
            val headers: List<String>,
            val rows: List<List<String>>
        ) : Block
    }

    data class Section(
        val title: String?,
        val blocks: List<Block>
    )

    fun structuredSections(markdown: String): List<Section> {
        val result = mutableListOf<Section>()
        var title: String? = null
        val buffer = mutableListOf<String>()
        /**
         * Emits the pending lines as a section under the current title, then clears them. A title
         * with no non-blank content under it yields no section.
         */
        fun flush() {
            val blocks = parseBlocks(buffer)
            if (blocks.isNotEmpty()) result += Section(title, blocks)
            buffer.clear()
        }

        stripProductDisclaimer(normalizeLaboratoryProfileTerminology(markdown)).lineSequence().forEach { raw ->
            val line = raw.trim()
            // A heading is either "## Итог", giving "Итог", or a whole line wrapped in bold such
            // as "**Вывод**", whose markers are stripped below.
            val heading = Regex("#{1,6}\\s+(.+)").matchEntire(line)?.groupValues?.get(1)
                ?: Regex("\\*\\*[^*]+\\*\\*").matches(line).takeIf { it }?.let { line }
            if (heading != null) {
                flush()
                title = heading.replace("**", "").replace("`", "")
            } else {
                buffer += line
            }
        }
        flush()
        /**
         * With no sections at all, for example on empty input or input holding only disclaimers,
         * one untitled placeholder paragraph is returned.
         */
        return result.ifEmpty {
            listOf(Section(null, listOf(Block.Paragraph("Ответ пока не сформирован."))))
        }
    }

    internal fun normalizeLaboratoryProfileTerminology(value: String): String =
        laboratoryProfilePattern.replace(value) { match ->
            val replacement = laboratoryProfileForms.getValue(match.value.lowercase())
            // The match is lowercased to look up its replacement, and a capital first letter in
            // the source is carried over to the replacement.
            if (match.value.firstOrNull()?.isUpperCase() == true) {
                replacement.replaceFirstChar { character -> character.uppercase() }
            } else {
                replacement
            }
        }

    /**
     * Each listed disclaimer is removed wherever it occurs, and the leftover surrounding
     * whitespace is trimmed.
     */
    internal fun stripProductDisclaimer(value: String): String =
        productDisclaimers.fold(value) { text, disclaimer -> text.replace(disclaimer, "") }.trim()

    /**
     * Consumes lines from left to right. Each pass skips a blank line or takes one whole block,
     * and every branch advances index, so the loop ends.
     */
    private fun parseBlocks(source: List<String>): List<Block> {
        val blocks = mutableListOf<Block>()
        var index = 0
        while (index < source.size) {
            val line = source[index]
            if (line.isBlank()) {
                index++
                continue
            }
            if (isTableStart(source, index)) {
                val headers = tableCells(source[index])
                // Skips both the header line and its separator line, for example "| a | b |"
                // followed by "|---|:-:|".
                index += 2
                val rows = mutableListOf<List<String>>()
                // Data rows go on until a blank line or a line without '|'.
                while (index < source.size && source[index].contains('|') && source[index].isNotBlank()) {
                    rows += tableCells(source[index])
                    index++
                }
                blocks += Block.Table(headers, rows)
                continue
            }
            // Consecutive lines starting with -, * or • followed by whitespace form one list. A
            // blank line ends it, so a list split by a blank line becomes two lists.
            if (Regex("[-*•]\\s+.*").matches(line)) {
                val items = mutableListOf<String>()
                while (index < source.size && Regex("[-*•]\\s+.*").matches(source[index])) {
                    items += source[index].replace(Regex("^[-*•]\\s+"), "")
                    index++
                }
                blocks += Block.BulletList(items)
                continue
            }
            // A paragraph runs until a blank line, a bullet line or a table start, and its lines
            // are kept joined with newlines.
            val paragraph = mutableListOf<String>()
            while (
                index < source.size &&
                source[index].isNotBlank() &&
                !Regex("[-*•]\\s+.*").matches(source[index]) &&
                !isTableStart(source, index)
            ) {
                paragraph += source[index]
                index++
            }
            if (paragraph.isNotEmpty()) blocks += Block.Paragraph(paragraph.joinToString("\n"))
        }
        return blocks
    }

    /**
     * Needs a next line, a '|' in this line, and a next line that is a dashed separator with
     * optional alignment colons.
     */
    private fun isTableStart(lines: List<String>, index: Int): Boolean =
        index + 1 < lines.size &&
            lines[index].contains('|') &&
            Regex("\\|?(\\s*:?-+:?\\s*\\|)+(\\s*:?-+:?\\s*)?").matches(lines[index + 1])

    /**
     * "| a | b |" gives "a | b" after both trims, which splits into ["a", "b"].
     */
    private fun tableCells(line: String): List<String> =
        line.trim().trim('|').split('|').map(String::trim)

    /**
     * Flattens every block to text, dropping ** and backticks. A table's header row comes first
     * and its cells are joined with " | ".
     */
    fun sections(markdown: String): List<Pair<String?, String>> {
        return structuredSections(markdown).map { section ->
            section.title to section.blocks.joinToString("\n") { block ->
                when (block) {
                    is Block.Paragraph -> block.text
                        .replace("**", "")
                        .replace("`", "")
                    is Block.BulletList -> block.items.joinToString("\n") {
                        "" + it.replace("**", "").replace("`", "")
                    }
                    is Block.Table -> (listOf(block.headers) + block.rows).joinToString("\n") { row ->
                        row.joinToString(" | ")
                            .replace("**", "")
                            .replace("`", "")
                    }
                }
            }
        }
    }

    data class Indicator(val name: String, val value: Double, val unit: String)

    data class LabIndicator(
        val name: String,
        val numericValue: Double?,
        val rawValue: String,
        val unit: String,
        val rangeMin: Double? = null,
        val rangeMax: Double? = null,
        val isRange: Boolean = false
    )

    /**
     * The source is the manual-entry part and the other part named below, joined. If both are
     * blank, the anamnesis part is used, and failing that the whole comment.
     */
    fun labIndicators(comment: String): List<LabIndicator> {
        val manualValues = contextSection(comment, "Ручной ввод анализов")
        val secondaryValues = contextSection(comment, "")
        val source = listOf(manualValues, secondaryValues)
            .filter(String::isNotBlank)
            .joinToString("\n")
            .ifBlank { contextSection(comment, "Анамнез и комментарий").ifBlank { comment } }

        val ignored = setOf(
            "", "", "", "", "", "",
            "", "", "", "", "", ""
        )

        return source.lineSequence().mapNotNull { raw ->
            val line = raw.trim()
            // "Гемоглобин: 135 г/л" gives name "Гемоглобин", value "135" and unit "г/л".
            // "Лейкоциты в моче: 2-4" fills the third group with "4".
            val match = Regex("^(?:[-*•]\\s+)?([^:]+?)\\s*:\\s*([<>≤≥]?=?\\s*-?\\d+(?:[.,]\\d+)?)(?:\\s*[-–—]\\s*(\\d+(?:[.,]\\d+)?))?\\s*(.*)$").find(line)
            // Tried only when no number follows the colon. "Белок: не обнаружен" becomes a
            // text-only indicator.
            val qualitative = if (match == null) Regex("(?:[-*•]\\s+)?([^:]+?)\\s*:\\s*(.+)").matchEntire(line) else null
            // A line without a colon fits neither pattern and is skipped.
            val name = match?.groupValues?.get(1)?.trim() ?: qualitative?.groupValues?.get(1)?.trim() ?: return@mapNotNull null
            val normalizedName = name.lowercase().replace('ё', 'е')
            if (ignored.contains(normalizedName.replace(Regex("[^\\p{L}\\p{N}]+"), " "))) {
                return@mapNotNull null
            }
            if (qualitative != null) {
                return@mapNotNull LabIndicator(
                    name = name,
                    numericValue = null,
                    rawValue = qualitative.groupValues[2].trim(),
                    unit = ""
                )
            }
            val matchValue = match!!
            // Comparison signs are removed before parsing, so "<5" yields 5.0 while rawValue keeps
            // "<5". A decimal comma is accepted, so "5,5" gives 5.5.
            val startValue = matchValue.groupValues[2].replace(Regex("[<>≤≥=\\s]"), "").replace(',', '.').toDoubleOrNull()
            if (startValue == null) return@mapNotNull null
            val endValue = matchValue.groupValues[3].takeIf { it.isNotBlank() }?.replace(',', '.')?.toDoubleOrNull()
            if (endValue != null) {
                // A range on any indicator not in the allowed list, or a reversed range such as
                // "4-2", drops the whole line rather than keeping its first number.
                if (!supportsRangeIndicator(name) || startValue > endValue) return@mapNotNull null
                return@mapNotNull LabIndicator(
                    name = name,
                    numericValue = null,
                    rawValue = matchValue.groupValues[2].trim() + "–" + matchValue.groupValues[3].trim(),
                    unit = matchValue.groupValues[4].trim(),
                    rangeMin = startValue,
                    rangeMax = endValue,
                    isRange = true
                )
            }
            LabIndicator(
                name = name,
                numericValue = startValue,
                rawValue = matchValue.groupValues[2].trim(),
                unit = matchValue.groupValues[4].trim(),
            )
        }.toList()
    }

    /**
     * Text-only and range entries have no numericValue, so only single-number indicators remain.
     */
    fun indicators(comment: String): List<Indicator> =
        labIndicators(comment).mapNotNull { item ->
            item.numericValue?.let { Indicator(item.name, it, item.unit) }
        }

    private fun supportsRangeIndicator(name: String): Boolean {
        // Non-breaking spaces and punctuation become single spaces and ё becomes е, so "Лейкоциты
        // в моче:" matches "лейкоциты в моче".
        val normalized = name.replace(Regex("[\\s\\u00A0]+"), " ")
            .lowercase()
            .replace('ё', 'е')
            .replace(Regex("[^\\p{L}\\p{N}\\s]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        return normalized in setOf(
            "эритроциты в моче",
            "лейкоциты в моче",
            "эпителий в моче",
            "цилиндры в моче",
            "urine erythrocytes",
            "urine red blood cells",
            "urine leukocytes",
            "urine white blood cells",
            "urine epithelial cells",
            "urinary casts"
        )
    }

    /**
     * Collects the raw lines under every heading whose text equals wanted exactly, each run
     * stopping at the next heading. Matching parts are concatenated and the result is trimmed.
     */
    private fun contextSection(text: String, wanted: String): String {
        var active = false
        val lines = mutableListOf<String>()
        text.lineSequence().forEach { raw ->
            val heading = Regex("#{1,6}\\s+(.+)").matchEntire(raw.trim())?.groupValues?.get(1)
            if (heading != null) {
                active = heading == wanted
            } else if (active) {
                lines += raw
            }
        }
        return lines.joinToString("\n").trim()
    }
}
