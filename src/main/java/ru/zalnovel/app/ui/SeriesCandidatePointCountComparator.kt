package ru.zalnovel.app.ui

import java.util.Comparator

/**
 * Сортирует серии так, чтобы самые длинные шли первыми.
 */
class SeriesCandidatePointCountComparator : Comparator<SeriesCandidate> {
    /**
     * Swapped operands give descending point count; equal sizes return 0.
     */
    override fun compare(a: SeriesCandidate, b: SeriesCandidate): Int =
        b.points.size.compareTo(a.points.size)
}
