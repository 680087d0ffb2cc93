package com.motorola.ptt.schedule

import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.repository.SendSurveyValidator
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * What keeps a survey from being sent: a required question left empty (an empty choice list
 * counts as empty), a number out of its range or not a number, an IMEI shorter than 15 digits.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SurveyValidationTest {

    private fun validator(vararg questions: QuestionNew) = SendSurveyValidator(questions.toList(), SurveyNew())

    /**
     * Questions are required and have no range unless the test says otherwise.
     */
    private fun q(type: FormQuestionType, answer: String?, required: Boolean = true, min: Double? = null, max: Double? = null) =
        QuestionNew(type = type, answer = answer, isRequired = required, minAnswerValue = min, maxAnswerValue = max)

    @Test
    fun requiredQuestionsMustBeAnsweredInTheirOwnWay() {
        // Whitespace alone counts as no answer.
        assertTrue(validator(q(FormQuestionType.ALPHANUMERIC, "  ")).isSurveyIncomplete())
        // An empty JSON choice list counts as unanswered.
        assertTrue(validator(q(FormQuestionType.CHECKBOX, "[]")).isSurveyIncomplete())
        assertFalse(validator(q(FormQuestionType.CHECKBOX, "[{\"remoteId\":1}]")).isSurveyIncomplete())
        // Optional questions may stay empty, but a survey with no answer at all is empty.
        val optional = validator(q(FormQuestionType.ALPHANUMERIC, "", required = false))
        assertFalse(optional.isSurveyIncomplete())
        assertTrue(optional.isSurveyEmpty())
    }

    @Test
    fun numbersAndImeisAreChecked() {
        // 12 lies above the maximum of 10.
        assertTrue(validator(q(FormQuestionType.INTEGER, "12", min = 1.0, max = 10.0)).hasSomeAnswerOutOfRange())
        assertFalse(validator(q(FormQuestionType.DECIMAL, "2.5", min = 1.0, max = 10.0)).hasSomeAnswerOutOfRange())
        // "2." is not accepted as a number.
        assertTrue(validator(q(FormQuestionType.DECIMAL, "2.")).hasSomeNumberQuestionInvalid())
        // A missing answer to a VALUE question also counts as an invalid number.
        assertTrue(validator(q(FormQuestionType.VALUE, null)).hasSomeNumberQuestionInvalid())
        // 5 digits is short of the 15 an IMEI needs.
        assertTrue(validator(q(FormQuestionType.IMEI, "12345")).hasSomeImeiInvalid())
        assertFalse(validator(q(FormQuestionType.IMEI, "123456789012345")).hasSomeImeiInvalid())
        // An empty optional IMEI is not checked.
        assertFalse(validator(q(FormQuestionType.IMEI, "", required = false)).hasSomeImeiInvalid())
    }
}
