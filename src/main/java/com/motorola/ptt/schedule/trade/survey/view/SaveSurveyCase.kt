/*
 * Names the situation that triggers a save, passed through saveAnswers to the view model.
 */
package com.motorola.ptt.schedule.trade.survey.view

enum class SaveSurveyCase {
    ON_RECYCLE, CLICK_ON_SEND, ON_PAUSE, OPEN_FILTER, SEARCH
}
