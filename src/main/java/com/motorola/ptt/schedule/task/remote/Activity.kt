/*
 * Holds an activity's description and evidence type, both required non-null strings.
 */
package com.motorola.ptt.schedule.task.remote

data class Activity(
    val description: String,
    val evidenceType: String
)
