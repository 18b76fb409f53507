/*
 * Checks by fixed examples the rules of the report text parser and of the helpers for qualitative
 * values, reference zones, series keys, report lists and guest entries. Each test builds its
 * inputs by hand, calls functions of the ui package and compares the result with an exact expected
 * value, so any change to a rule fails an assertion. The tests share no state, so their order does
 * not matter.
 */
package ru.zalnovel.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalnovel.app.data.api.AnalyteDto
import ru.zalnovel.app.data.api.ReferenceZoneDto
import ru.zalnovel.app.data.api.ReportDraftEntryDto
import ru.zalnovel.app.data.api.ReportDto
import ru.zalnovel.app.ui.ReportTextParser.Block
import ru.zalnovel.app.ui.ReportTextParser.LabIndicator
import ru.zalnovel.app.ui.ReportTextParser.Section

class ReportRulesTest {
    @Test fun parserRules() {
        val text = """
            Вступление
            строка
            ## Общая оценка
            - один
            • два
            **Итог**
            | Показатель | Значение |
            | :--- | ---: |
            | Гемоглобин | 135 г/л |
            после
            ####### не заголовок

            Сервис не ставит диагноз и не назначает лечение. Он структурирует лабораторные данные и помогает понять показатели в пределах информационного анализа.
        """.trimIndent()
        // Expected: the text before the first heading forms a section with a null title, and lines
        // starting with "-" and "•" join one bullet list. The bold-only line "**Итог**" opens a
        // section as "##" does, and the table's alignment row is dropped. "#######" is no heading,
        // so that line stays in the paragraph, and the closing disclaimer appears in no block.
        assertEquals(
            listOf(
                Section(null, listOf(Block.Paragraph("Вступление\nстрока"))),
                Section("Общая оценка", listOf(Block.BulletList(listOf("один", "два")))),
                Section("Итог", listOf(
                    Block.Table(listOf("Показатель", "Значение"), listOf(listOf("Гемоглобин", "135 г/л"))),
                    Block.Paragraph("после\n####### не заголовок"),
                )),
            ),
            ReportTextParser.structuredSections(text),
        )
        // The disclaimer here says "Платформа" instead of "Сервис" and is still dropped. With
        // nothing else left, the result is the fixed placeholder paragraph.
        assertEquals(listOf(Section(null, listOf(Block.Paragraph("Ответ пока не сформирован.")))), ReportTextParser.structuredSections(" \nСервис не ставит диагноз и не назначает лечение. Платформа структурирует лабораторные данные и помогает понять показатели в пределах информационного анализа.\n"))

        val comment = """
            ## Анамнез и комментарий
            Комментарий: устал
            ## Ручной ввод анализов
            - Гемоглобин: 135 г/л
            Глюкоза: 5,2 ммоль/л
            СРБ: <5 мг/л
            Лейкоциты в моче: 2-4 в п/зр
            Эпителий,  в моче: 0 — 1
            Эритроциты в моче: 4-2 в п/зр
            Глюкоза: 5-7 ммоль/л
            Белок в моче: не обнаружено
            просто текст
        """.trimIndent()
        // From the lines above: "<5" gives the value 5.0 but keeps "<5" as text. "2-4" and "0 — 1"
        // become en-dash ranges with bounds, a null value and the range flag. The reversed "4-2",
        // the second "Глюкоза" line, "Комментарий: устал" and "просто текст" give nothing. The
        // double space in "Эпителий,  в моче" stays.
        assertEquals(
            listOf(
                LabIndicator("Гемоглобин", 135.0, "135", "г/л"),
                LabIndicator("Глюкоза", 5.2, "5,2", "ммоль/л"),
                LabIndicator("СРБ", 5.0, "<5", "мг/л"),
                LabIndicator("Лейкоциты в моче", null, "2–4", "в п/зр", 2.0, 4.0, true),
                LabIndicator("Эпителий,  в моче", null, "0–1", "", 0.0, 1.0, true),
                LabIndicator("Белок в моче", null, "не обнаружено", ""),
            ),
            ReportTextParser.labIndicators(comment),
        )
        // Only the three entries holding a single number remain here; ranges and text values are
        // left out.
        assertEquals(listOf("Гемоглобин", "Глюкоза", "СРБ"), ReportTextParser.indicators(comment).map { it.name })
        // Lines under "Анамнез и комментарий" count in this input, and a blank "Ручной ввод
        // анализов" section adds nothing.
        assertEquals(
            listOf(LabIndicator("Белок в моче", null, "следы", ""), LabIndicator("Ферритин", 30.0, "30", "мкг/л")),
            ReportTextParser.labIndicators("## Анамнез и комментарий\nБелок в моче: следы\nФерритин: 30 мкг/л\n## Ручной ввод анализов\n "),
        )
        // The number after the "≥=" prefix is still read as 30.5, while the raw text keeps the
        // prefix.
        assertEquals(listOf(LabIndicator("Ферритин", 30.5, "≥=30.5", "мкг/л")), ReportTextParser.labIndicators("Ферритин: ≥=30.5 мкг/л"))
    }

    @Test fun qualitativeValues() {
        val urine = listOf("Отрицательно", "следы белка", "Положительно")
        // Case and surrounding spaces are ignored; "( + / - )" maps to the trace entry, and "++"
        // or "+++" map to the positive entry.
        assertEquals("Отрицательно", matchAllowedQualitativeValue(" отрицательно ", urine))
        assertEquals("следы белка", matchAllowedQualitativeValue("( + / - )", urine))
        assertEquals("Положительно", matchAllowedQualitativeValue("++", urine))
        assertEquals("Обнаружено", matchAllowedQualitativeValue("+++", listOf("Не обнаружено", "Обнаружено")))
        assertEquals("Отрицательно", matchAllowedQualitativeValue("не выявлено", urine))
        assertEquals("Не обнаружено", matchAllowedQualitativeValue("neg", listOf("Не обнаружено", "Обнаружено")))
        // Null, not either entry, when the allowed list holds both "Положительно" and
        // "положительно!"; unknown words also give null.
        assertNull(matchAllowedQualitativeValue("положительно", listOf("Положительно", "положительно!")))
        assertNull(matchAllowedQualitativeValue("что-то", urine))
        assertNull(matchAllowedQualitativeValue("мутная", urine))

        // A trailing unit word with a slash, such as "ед/мл", is cut. A unit passed as the second
        // argument is stripped as well.
        assertEquals("Положительно", normalizeRecognizedQualitativeValue("Положительно   ед/мл"))
        assertEquals("не обнаружено", normalizeRecognizedQualitativeValue("не обнаружено в п/зр", "в п/зр"))
        // With an allowed list, "Норма, г/л" reduces to "Норма" as written in the input. Without
        // one, as the next line shows, the comma and unit stay.
        assertEquals("Норма", normalizeRecognizedQualitativeValue("Норма, г/л", allowedValues = listOf("норма")))
        assertEquals("Норма, г/л", normalizeRecognizedQualitativeValue("Норма, г/л"))
        // Inner runs of spaces and newlines collapse to one space. The tail "def/мл" is only
        // dropped when verbalResult is set.
        assertEquals("Жёлтый цвет", normalizeRecognizedQualitativeValue(" Жёлтый \n цвет "))
        assertEquals("abc def/мл", normalizeRecognizedQualitativeValue("abc def/мл"))
        assertEquals("abc", normalizeRecognizedQualitativeValue("abc def/мл", verbalResult = true))
        assertEquals("", normalizeRecognizedQualitativeValue("  "))
    }

    @Test fun referenceZonesAndSeries() {
        val low = ReferenceZoneDto("low", "red", upperBound = 10.0, upperInclusive = false)
        val optimal = ReferenceZoneDto("optimal", "green", 10.0, 20.0)
        val high = ReferenceZoneDto("high", "red", lowerBound = 20.0, lowerInclusive = false)
        val zones = listOf(low, optimal, high)
        // low is open at 10, so 9.99 is low and 10.0 is optimal; high is open at 20, so 20.0 is
        // optimal and 20.01 is high.
        mapOf(-1e9 to low, 9.99 to low, 10.0 to optimal, 20.0 to optimal, 20.01 to high).forEach { (value, zone) ->
            assertEquals("$value", zone, referenceZoneForValue(value, zones))
        }
        val closedLow = low.copy(upperInclusive = true)
        // closedLow and optimal both include 10, and the test expects closedLow, the first in the
        // list.
        assertEquals(closedLow, referenceZoneForValue(10.0, listOf(closedLow, optimal)))
        // Both zones exclude 10, so no zone is found.
        assertNull(referenceZoneForValue(10.0, listOf(low, high.copy(lowerBound = 10.0))))
        assertTrue(hasReferenceZoneScale(zones))
        // Adding a second low and a second high still counts as a scale; adding only a second low
        // does not. Changing the optimal zone's colour or code also breaks it.
        assertTrue(hasReferenceZoneScale(zones + low + high))
        assertFalse(hasReferenceZoneScale(zones + low))
        assertFalse(hasReferenceZoneScale(listOf(low, optimal.copy(colorCode = "yellow"), high)))
        assertFalse(hasReferenceZoneScale(listOf(low, optimal.copy(zoneCode = "normal"), high)))

        // The key ignores case, outer and repeated whitespace, spaces inside the unit and the
        // difference between "ё" and "е".
        assertEquals(indicatorSeriesKey("еж крови", "мг/л"), indicatorSeriesKey("  Ёж \t Крови ", " Мг / Л"))
        // The boundary between name and unit survives, so "a"+"bc" and "ab"+"c" give different
        // keys.
        assertNotEquals(indicatorSeriesKey("a", "bc"), indicatorSeriesKey("ab", "c"))

        val reports = listOf(ReportDto(1, reportNumber = 1), ReportDto(2, status = "processing", reportNumber = 2), ReportDto(3))
        val done = ReportDto(2, status = "completed", reportNumber = 2)
        // The incoming done replaces report 2 in place of the processing one. Report 4 comes first
        // although done precedes it in the list passed in.
        assertEquals(listOf(ReportDto(4, reportNumber = 4), done, reports[0], reports[2]), reportsWithLatest(reports, listOf(done, ReportDto(4, reportNumber = 4))))
        assertEquals(listOf(done, reports[0], reports[2]), reportsWithLatest(reports, done))
    }

    @Test fun guestDirectionRules() {
        val catalog = listOf(
            AnalyteDto("hb", "Гемоглобин", directionCodes = listOf("complex_lab_profile", "blood_general")),
            AnalyteDto("glu", "Глюкоза", directionCodes = listOf("complex_lab_profile", "biochemistry")),
            AnalyteDto("plt", "Тромбоциты", directionCodes = listOf("blood_general")),
            AnalyteDto("x", "Профиль", directionCodes = listOf("complex_lab_profile")),
            AnalyteDto("y", "Без направления"),
        )
        fun entry(code: String, direction: String = "") = ReportDraftEntryDto(code, code, value = "1", directionCode = direction)
        // hb lists "complex_lab_profile" and "blood_general", and its direction resolves to
        // "blood_general". An explicit direction on the entry is kept, and x, which has only the
        // profile, gets "".
        assertEquals("blood_general", guestEntryDirection(entry("hb"), catalog))
        assertEquals("biochemistry", guestEntryDirection(entry("hb", "biochemistry"), catalog))
        assertEquals("", guestEntryDirection(entry("x"), catalog))
        // The unknown code "zzz" adds no direction, and hb and plt share one.
        assertEquals(listOf("blood_general"), guestDirections(listOf(entry("hb"), entry("plt"), entry("zzz")), catalog))
        // With no entries, x (profile only) and y (no direction) are not offered.
        assertEquals(listOf("hb", "glu", "plt"), guestAvailableAnalytes(emptyList(), catalog).map { it.code })
        assertEquals(listOf("plt"), guestAvailableAnalytes(listOf(entry("hb")), catalog).map { it.code })
        assertEquals(listOf("glu"), guestAvailableAnalytes(listOf(entry("plt", "biochemistry")), catalog).map { it.code })
        // Once the entries span two directions, blood_general and biochemistry, nothing is
        // offered.
        assertEquals(emptyList<AnalyteDto>(), guestAvailableAnalytes(listOf(entry("hb"), entry("glu")), catalog))

        val numeric = entry("hb", "blood_general").copy(value = "много")
        // A numeric entry is returned unchanged even when its value is text.
        assertEquals(numeric, cleanGuestEntry(numeric))
        val hybrid = numeric.copy(valueType = "hybrid", value = " < 5 – 7,5 ")
        assertEquals(hybrid, cleanGuestEntry(hybrid))
        // A hybrid value read as qualitative loses its unit tail, and its direction is cleared.
        // The range value before it stays untouched.
        assertEquals(hybrid.copy(value = "Положительно", directionCode = ""), cleanGuestEntry(hybrid.copy(value = "Положительно ед/мл")))
        assertEquals(
            numeric.copy(valueType = "qualitative", value = "мутная", unit = "в п/зр", directionCode = ""),
            cleanGuestEntry(numeric.copy(valueType = "qualitative", value = "мутная  в п/зр", unit = "в п/зр")),
        )
    }
}
