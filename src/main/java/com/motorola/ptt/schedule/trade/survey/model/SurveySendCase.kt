/*
 * Lists the seven survey send cases, OK and UNDEFINED among them.
 */
package com.motorola.ptt.schedule.trade.survey.model

enum class SurveySendCase {
    ANSWER_OUT_OF_RANGE,
    INCOMPLETE,
    INVALID_IMEI,
    INVALID_NUMBER,
    EMPTY,
    OK,
    UNDEFINED
}
