/*
 * Takes the forms summary response, saves it for the given date and posId through repository.save,
 * and posts the saved list to the LiveData. It runs inside an Anko async block, whose context
 * argument is not used.
 */
package com.motorola.ptt.schedule.trade.form.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.remote.FormSummaryResponse
import org.jetbrains.anko.AnkoAsyncContext

/*
 * When response is successful, saves it on database and return it
 */
internal class FormRepositoryGetFormsSummaryOnResponseSaveFormsClosure(
    private val repository: FormRepository,
    private val formsResponse: List<FormSummaryResponse>,
    private val date: String,
    private val posId: Long?,
    private val data: MutableLiveData<List<Form>>
) : (AnkoAsyncContext<*>) -> Unit {
    /**
     * Posts what repository.save returns, so observers see the result of the save rather than the
     * raw response list.
     */
    override fun invoke(context: AnkoAsyncContext<*>) {
        // Runs inside the async context, which keeps the database write off the callback thread.
        val savedForms = repository.save(formsResponse, date, posId)
        // Posting happens only after save returns, so a save that throws posts nothing.
        with(data) {
            postValue(savedForms)
        }
    }

}
