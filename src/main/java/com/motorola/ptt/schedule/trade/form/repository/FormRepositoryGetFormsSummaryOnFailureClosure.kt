/*
 * Gives the forms summary a stored result when the request fails. It reads forms for the same date
 * and posId through formDao, logs them, and posts them to the LiveData the caller observes.
 */
package com.motorola.ptt.schedule.trade.form.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.Form
import org.jetbrains.anko.AnkoAsyncContext

/*
 * In case of network issues, saved data should be returned from database
 */
internal class FormRepositoryGetFormsSummaryOnFailureClosure(
    private val repository: FormRepository,
    private val date: String,
    private val posId: Long?,
    private val data: MutableLiveData<List<Form>>
) : (AnkoAsyncContext<*>) -> Unit {
    /**
     * Reads with the same date and posId filter as the request. Both may be null, and
     * repository.select decides what null means.
     */
    override fun invoke(context: AnkoAsyncContext<*>) {
        // This is the same select the stored-forms path uses, so a failure shows what that path
        // would show.
        val formsInDatabase = with(repository) { formDao.select(date, posId) }
        OLog.d("FormRepository", "Forms saved in data base: $formsInDatabase")
        with(data) {
            // postValue is required off the main thread; observers receive the list on the main
            // thread.
            postValue(formsInDatabase)
        }
    } // END onFailure()
}
