package com.motorola.ptt.report.view

internal object NewReportActivitySetListClosure2 : (Any?) -> Unit {

    /**
     * Takes any value and does nothing with it.
     */
    override fun invoke(p1: Any?) { }
}
