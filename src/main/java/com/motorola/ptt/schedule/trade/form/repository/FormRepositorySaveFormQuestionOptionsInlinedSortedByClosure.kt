/*
 * Comparator that orders FormQuestionOption objects by their order field; an argument of any other
 * type fails the cast with ClassCastException.
 */
package com.motorola.ptt.schedule.trade.form.repository

import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption

class FormRepositorySaveFormQuestionOptionsInlinedSortedByClosure<T> : Comparator<Any> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues((o1 as FormQuestionOption).order, (o2 as FormQuestionOption).order)
    }
}
