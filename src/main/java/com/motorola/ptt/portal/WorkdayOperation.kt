/*
 * Ties each workday operation to a string id; FromId reverses that with a map filled once from
 * every constant.
 */
package com.motorola.ptt.portal

enum class WorkdayOperation(val id: String) {
    Start("startJourney"),
    Stop("stopJourney"),
    Skip("skipWorkday"),
    Delay("delayWorkday"),
    EndEarly("endEarly"),
    StartInterval("startInterval"),
    EndInterval("endInterval");

    object FromId {

        private val ids = mutableMapOf<String, WorkdayOperation>()

        init {
            WorkdayOperation.values().forEach {
                ids[it.id] = it
            }
        }

        /**
         * Matches exactly and is case-sensitive; an unknown id gives null.
         */
        fun get(id: String): WorkdayOperation? {
            return ids[id]
        }
    }
}
