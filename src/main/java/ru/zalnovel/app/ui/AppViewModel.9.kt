package ru.zalnovel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import ru.zalnovel.app.data.api.ChartZonesDto
import ru.zalnovel.app.data.repository.AppRepository

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AppRepository(
        app = application,
        api = RetrofitProvider.api(application),
        secureStorage = SecureStorage(application),
        tokenStore = SessionStore(application),
        syncScheduler = HourlySyncScheduler(application),
    )
    private val mutableState = MutableStateFlow(AppUiState())

    // Loads a report together with its lab indicator visuals and the dynamics of those indicators
    // across earlier reports of the same service.
    fun loadReport(id: Long) {
        // Clears the previous report first, so stale data is not shown while the new one loads.
        mutableState.value = mutableState.value.copy(currentReport = null, reportVisual = null)
        runRequest(
            work = {
                val loadedReport = repository.report(id)
                val loadedReports = repository.reports()
                val currentIndicators = ReportTextParser.labIndicators(loadedReport.comment)
                val currentIndicatorSeries = currentIndicators.map { indicatorSeriesKey(it.name, it.unit) }.toSet()
                val dynamicCandidatesBySeries = linkedMapOf<String, SeriesCandidate>()
                currentIndicators.forEach { indicator ->
                    dynamicCandidatesBySeries[indicatorSeriesKey(indicator.name, indicator.unit)] = SeriesCandidate(indicator.name, indicator.unit)
                }
                val dynamicCandidates = reportsWithLatest(loadedReports, loadedReport).filter { it.serviceCode == loadedReport.serviceCode && it.createdAt <= loadedReport.createdAt }.sortedBy { it.createdAt }
                dynamicCandidates.forEach { report ->
                    ReportTextParser.labIndicators(report.comment).forEach { indicator ->
                        val series = indicatorSeriesKey(indicator.name, indicator.unit)
                        // getValue cannot throw here: every key in currentIndicatorSeries was put
                        // into dynamicCandidatesBySeries above. Indicators from earlier reports
                        // that are absent from this report are ignored.
                        if (series in currentIndicatorSeries) dynamicCandidatesBySeries.getValue(series).points += PendingPoint(report.createdAt, indicator)
                    }
                }
                val zoneRequests = buildList {
                    currentIndicators.forEach { add(ZoneKey(it.name, it.unit)) }
                    // These keys normally repeat the ones added above; distinctBy removes the
                    // duplicates.
                    dynamicCandidatesBySeries.values.filter { it.points.isNotEmpty() }.forEach { add(ZoneKey(it.name, it.unit)) }
                }.distinctBy { indicatorSeriesKey(it.name, it.unit) }
                val zonesSnapshot = coroutineScope {
                    // Zones are fetched in parallel, one request per distinct series. A failed
                    // request falls back to an empty ChartZonesDto, so one failing indicator
                    // cannot fail the whole report load.
                    zoneRequests.map { key -> async { key to (runCatching { repository.chartZones(key.name, key.unit, loadedReport.serviceCode) }.getOrElse { ChartZonesDto() }) } }.awaitAll().toMap()
                }
                val visuals = currentIndicators.mapNotNull { indicator ->
                    val chart = zonesSnapshot[indicatorSeriesKey(indicator.name, indicator.unit)] ?: ChartZonesDto()
                    val point = chartValue(indicator, chart) ?: return@mapNotNull null
                    // For a range there is no single value, so the zone is taken from both ends
                    // instead.
                    val scaleZone = if (point.isRange) {
                        val minZone = point.rangeMin?.let { referenceZoneForValue(it, chart.zones) }
                        val maxZone = point.rangeMax?.let { referenceZoneForValue(it, chart.zones) }
                        // A range gets a highlighted zone only when both of its ends fall into the
                        // same zone (same zoneCode and colorCode). A missing end or a range
                        // spanning two zones leaves it without a colour.
                        minZone?.takeIf { maxZone != null && it.zoneCode == maxZone.zoneCode && it.colorCode == maxZone.colorCode }
                    } else point.value?.let { referenceZoneForValue(it, chart.zones) }
                    VisualIndicator(
                        title = indicator.name,
                        value = point.value,
                        unit = indicator.unit,
                        zones = chart.zones,
                        selectedZoneColor = scaleZone?.colorCode,
                        selectedValueLabel = point.valueLabel,
                        isQualitative = chart.valueMap.isNotEmpty(),
                        rangeMin = point.rangeMin,
                        rangeMax = point.rangeMax,
                        isRange = point.isRange,
                    )
                }
                val dynamics = dynamicCandidatesBySeries.values.filter { it.points.isNotEmpty() }.sortedWith(compareByDescending<SeriesCandidate> { it.points.last().date }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }).mapNotNull { candidate ->
                    val chart = zonesSnapshot[indicatorSeriesKey(candidate.name, candidate.unit)] ?: ChartZonesDto()
                    val zones = chart.zones
                    // A series without a usable reference scale is dropped from dynamics entirely.
                    if (!hasReferenceZoneScale(zones)) return@mapNotNull null
                    val points = candidate.points.mapNotNull { point ->
                        val value = chartValue(point.indicator, chart) ?: return@mapNotNull null
                        DynamicsPoint(point.date, value.value, value.valueLabel, value.rangeMin, value.rangeMax, value.isRange)
                    }.takeLast(6)
                    if (points.isEmpty()) null else DynamicsSeries(candidate.name, candidate.unit, zones, points)
                }
                loadedReport to ReportVisual(indicators = visuals, dynamics = dynamics)
            },
            success = { (loadedReport, visual) -> mutableState.value = mutableState.value.copy(currentReport = loadedReport, reportVisual = visual) },
        )
    }

    /**
     * Returns null when a range lacks a bound or a text value matches nothing in valueMap. Callers
     * then skip the indicator.
     */
    private fun chartValue(indicator: ReportTextParser.LabIndicator, chartZones: ChartZonesDto): ChartPointValue? {
        if (indicator.isRange) {
            val minValue = indicator.rangeMin ?: return null
            val maxValue = indicator.rangeMax ?: return null
            // A blank raw value is shown as the bounds joined by an en dash, e.g. 3.5 and 5.0 give
            // "3.5–5.0".
            return ChartPointValue(value = null, valueLabel = indicator.rawValue.ifBlank { "$minValue–$maxValue" }, rangeMin = minValue, rangeMax = maxValue, isRange = true)
        }
        // A parsed number takes precedence over any qualitative mapping.
        indicator.numericValue?.let { return ChartPointValue(value = it, valueLabel = null, rangeMin = null, rangeMax = null, isRange = false) }
        val valueKey = qualitativeValueKey(indicator.rawValue)
        // An exact normalized key match is tried first; only then is the raw text matched against
        // the allowed value texts.
        val candidate = chartZones.valueMap.firstOrNull { it.valueKey == valueKey }
            ?: matchAllowedQualitativeValue(indicator.rawValue, chartZones.valueMap.map { it.valueText })?.let { value -> chartZones.valueMap.firstOrNull { it.valueText == value } }
            ?: return null
        return ChartPointValue(value = candidate.numericValue, valueLabel = candidate.valueText, rangeMin = null, rangeMax = null, isRange = false)
    }

    /**
     * Points are appended in ascending date order, so the last point is the newest reading.
     */
    private data class SeriesCandidate(val name: String, val unit: String, val points: MutableList<PendingPoint> = mutableListOf())
    private data class PendingPoint(val date: String, val indicator: ReportTextParser.LabIndicator)
    private data class ZoneKey(val name: String, val unit: String)
    private data class ChartPointValue(val value: Double?, val valueLabel: String?, val rangeMin: Double?, val rangeMax: Double?, val isRange: Boolean)

}
