/*
 * Comparator that orders FormQuestion objects by their order field; any other argument type throws
 * ClassCastException at the cast.
 */
package com.motorola.ptt.schedule.trade.form.repository

import com.motorola.ptt.schedule.trade.form.model.FormQuestion

class FormRepositorySaveFormQuestionsInlinedSortedByClosure<T> : Comparator<Any> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues((o1 as FormQuestion).order, (o2 as FormQuestion).order)
    }
}
