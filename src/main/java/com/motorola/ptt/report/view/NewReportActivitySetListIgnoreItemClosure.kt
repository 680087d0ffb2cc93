/*
 * A stateless handler that ignores every item, null included.
 */
package com.motorola.ptt.report.view

internal object NewReportActivitySetListIgnoreItemClosure : (Any?) -> Unit {

    /**
     * Takes any value and does nothing with it.
     */
    override fun invoke(item: Any?) { }
}
