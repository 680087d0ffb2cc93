/*
 * Singleton function that turns any value into a string through a template.
 */
package com.motorola.ptt.report.view

internal object NewReportActivitySetListClosure : (Any?) -> String {

    /**
     * A null argument yields the text "null".
     */
    override fun invoke(p1: Any?) = "$p1"
}
