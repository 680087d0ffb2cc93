/*
 * Serves the forms summary from the database alone: it runs formDao.select with the given date and
 * posId, logs the result, then posts it to the caller's LiveData.
 */
package com.motorola.ptt.schedule.trade.form.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.Form
import org.jetbrains.anko.AnkoAsyncContext

/*
 * Loads list of forms straight from database
 */
internal class FormRepositoryGetFormsSummaryOnResponseLoadStoredFormsClosure(
    private val repository: FormRepository,
    private val date: String,
    private val posId: Long?,
    private val data: MutableLiveData<List<Form>>
) : (AnkoAsyncContext<*>) -> Unit {

    /**
     * Posts only what is already stored for date and posId, without contacting the server.
     */
    override fun invoke(context: AnkoAsyncContext<*>) {
        // This is the same query as the failure path, so both outcomes give observers identical
        // lists for identical stored data.
        val formsInDatabase = with(repository) { formDao.select(date, posId) }
        OLog.d("FormRepository", "Forms saved in data base: $formsInDatabase")
        with(data) {
            postValue(formsInDatabase)
        }
    }
}
