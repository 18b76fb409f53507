package ru.zalnovel.app.ui

import java.util.Comparator

/** При равенстве по первому компаратору сравнивает серии по имени. */
class ThenByComparator(
    private val first: Comparator<SeriesCandidate>,
    private val second: Comparator<in String>,
) : Comparator<SeriesCandidate> {
    /**
     * The name comparison only breaks ties, making order deterministic for equal first results.
     */
    override fun compare(a: SeriesCandidate, b: SeriesCandidate): Int {
        val r = first.compare(a, b)
        return if (r != 0) r else second.compare(a.name, b.name)
    }
}
