/*
 * Holds a grid of doubles whose rows match mainAxisHeader labels and whose row entries match
 * crossAxisHeader labels. The summary methods read a column when the label is a cross label and a
 * row when it is a main label, and sort reorders labels and values together.
 */
package com.motorola.ptt.custom

import com.motorola.ptt.util.forEachParallel

class DoubleMatrix(var mainAxisHeader: List<String>? = null,
                   var crossAxisHeader: List<String>? = null,
                   var values: List<List<Double>>? = null) {

    /**
     * A label in both headers gives the row sum, since the row step runs last and overwrites the
     * column total; an unknown label gives 0.0. With values [[1,2],[3,4]] and crossAxisHeader
     * [a,b], getSum(b) is 2+4=6.
     */
    fun getSum(axis: String): Double {
        val mainIndex = mainAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        val crossIndex = crossAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        var result: Double = 0.0
        crossIndex?.let {
            values?.forEachParallel {
                result += it[crossIndex]
            }
        }
        mainIndex?.let {
            result = values?.get(it)?.sum() ?: 0.0
        }
        return result
    }

    fun getAverage(axis: String): Double {
        val mainIndex = mainAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        val crossIndex = crossAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        val sum = getSum(axis)
        // Starting at 1 makes an unknown label return 0.0/1; for column b above, count is 2 rows,
        // giving 3.
        var count: Int = 1
        crossIndex?.let {
            count = values?.count() ?: 1
        }
        mainIndex?.let {
            count = values?.get(mainIndex)?.count() ?: 1
        }
        return sum / count
    }

    fun getMode(axis: String): Double? {
        val mainIndex = mainAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        val crossIndex = crossAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        val map = mutableMapOf<Double, Long>()

        crossIndex?.let{
            values?.forEachParallel {
                val element = it[crossIndex]
                if (map[element] == null) {
                    map[element] = 1
                } else {
                    map[element] = map[element]!! + 1
                }
            }
        }
        mainIndex?.let {
            values?.get(it)?.forEachParallel { element ->
                if (map[element] == null) {
                    map[element] = 1
                } else {
                    map[element] = map[element]!! + 1
                }
            }
        }

        // Ties go to the first maximal entry in the map's iteration order; an empty map returns
        // null.
        return map.maxByOrNull { entry -> entry.value }?.key
    }


    fun isOk(): Boolean {
        if ((mainAxisHeader?.size ?: 0) <= 0) return false
        if ((crossAxisHeader?.size ?: 0) <= 0) return false
        if (values?.size != mainAxisHeader?.size) return false
        values?.forEach {
            if (it.size != crossAxisHeader?.size) return false
        }
        return true
    }

    fun sort() {
        if (values == null) {
            return
        }
        if (mainAxisHeader == null) {
            return
        }
        if (crossAxisHeader == null) {
            return
        }
        // Old indices follow the sorted labels, so crossAxisHeader [b,a] yields indices [1,0] and
        // row [1,2] becomes [2,1].
        val copyColumns = crossAxisHeader!!.mapIndexed { i, c -> i to c }.sortedBy { t -> t.second }
        val indices = copyColumns.map { t -> t.first }
        crossAxisHeader = copyColumns.map { t -> t.second }

        val copyRows = mainAxisHeader!!.mapIndexed { i, r -> i to r }.sortedBy { t -> t.second }
        val rowsIndices = copyRows.map { t -> t.first }
        mainAxisHeader = copyRows.map { t -> t.second }

        // mapNotNull with getOrNull drops positions that a short row lacks rather than throwing.
        val copyValues = rowsIndices.mapNotNull { values!!.getOrNull(it) }.map { l -> indices.mapNotNull { l.getOrNull(it) } }
        values = copyValues
    }
}
