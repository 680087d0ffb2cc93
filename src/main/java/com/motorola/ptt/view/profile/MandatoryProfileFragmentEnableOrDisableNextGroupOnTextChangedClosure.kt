/*
 * Builds a text-change callback that runs enable for input containing non-whitespace characters
 * and disable otherwise.
 */
package com.motorola.ptt.view.profile

typealias MandatoryProfileFragmentEnableOrDisableNextGroupOnTextChangedClosure = (String) -> Unit
fun MandatoryProfileFragmentEnableOrDisableNextGroupOnTextChangedClosure (
    enable: () -> Unit,
    disable: () -> Unit
): (String) -> Unit {
    return {
        // For example, "   " calls disable and " a " calls enable.
        if (!it.trim().isBlank())
            enable()
        else
            disable()
    }
}
