/*
 * Declares the Retrofit endpoints for posting survey answers and for fetching form summaries and
 * full forms with their questions. Each method only builds a Call, and nothing reaches the server
 * until that Call is executed or enqueued.
 */
package com.motorola.ptt.schedule.trade.form.api

import com.motorola.ptt.schedule.trade.form.remote.FormSummaryResponse
import com.motorola.ptt.schedule.trade.form.remote.FormWithQuestionsResponse
import com.motorola.ptt.schedule.trade.form.remote.SurveyRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface FormApi {

    @POST("mobile-trade/survey")
    fun sendSurveyAnswers(@Body answers: SurveyRequest): Call<ResponseBody>

    /**
     * Retrofit leaves out any query parameter whose value is null, so theme is sent only when
     * given, while isActive is sent as 1 unless the caller overrides it.
     */
    @GET("mobile-trade/company/form")
    fun getCompanyForms(
        @Query("theme") theme: String? = null,
        @Query("isActive") isActive: Int? = 1,
    ): Call<List<FormSummaryResponse>>

    @GET("mobile-trade/form")
    fun getMyListForms(
        @Query("date") date: String?,
        @Query("employeeId") employeeId: Long,
        @Query("pointOfSaleId") posId: Long? = null
    ): Call<List<FormSummaryResponse>>

    @GET("mobile-trade/form/{formId}")
    fun getForm(
        @Path("formId") formId: Long,
        @Query("pointOfSaleId") posId: Long? = null
    ): Call<FormWithQuestionsResponse>

}
