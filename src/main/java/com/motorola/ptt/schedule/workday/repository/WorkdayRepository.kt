/*
 * Syncs workdays between a portal API and the local database, and also offers direct database
 * reads and writes. getWorkdays sends a Retrofit request with the app's dispatch id. On a
 * successful response it merges each portal workday into the database by date, inserting or
 * updating it, stores its events through WorkdayEventRepository and posts the merged list. On a
 * network failure or an error status it instead posts the stored workdays for the current week
 * range. Database work runs in doAsync blocks, and results reach callers only through one shared
 * LiveData.
 */
package com.motorola.ptt.schedule.workday.repository

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.portal.PortalInfoResponse
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.workday.api.WorkdayApi
import com.motorola.ptt.schedule.workday.dao.WorkdayDao
import com.motorola.ptt.schedule.workday.dao.WorkdayEventDao
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.UrlUtils
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.ArrayList

class WorkdayRepository(application: Application) : BaseRepository(application) {

    companion object {
        private const val RESOURCE_WORKDAY: String = "workday"
        private const val TAG = "WorkdayRepository"
    }

    private val workdayDao: WorkdayDao = AppDatabase.getInstance(application).workdayDao()
    private val workdayEventDao: WorkdayEventDao = AppDatabase.getInstance(application).workdayEventDao()

    /**
     * Every getWorkdays call returns this same instance, so observers from earlier calls also
     * receive later results.
     */
    private val workdaysMutableLiveData: MutableLiveData<List<Workday>> = MutableLiveData()
    private val workdayEventRepository: WorkdayEventRepository = WorkdayEventRepository(application)
    /**
     * Built once per repository, using the client inherited from BaseRepository; the base URL is
     * read at construction.
     */
    private val api =
        Retrofit
            .Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
            .client(
                client
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WorkdayApi::class.java)

    fun add(workday: Workday): Workday {
        // The DAO returns the generated row id, which is written back so the caller's object gains
        // its id.
        workday.id = workdayDao.insert(workday)
        return workday
    }

    fun update(workday: Workday): Workday {
        workdayDao.update(workday)
        return workday
    }

    /**
     * Uses blocking DAO calls, which is why the callers below run it inside doAsync.
     */
    fun findBetweenDate(startDate: String, endDate: String): MutableList<Workday> {
        val workdays: MutableList<Workday> = workdayDao.selectBetweenDate(startDate, endDate)

        for (workday in workdays) {
            val eventsWorkday = workdayEventDao.selectByWorkday(workday.id)
            // Drop events repeated with the same id and order the rest by timestamp.
            val seenId = HashSet<Long?>()
            // HashSet.add returns false for an id already seen, so only the first event per id
            // survives; ids 1, 2, 1, null, null become 1, 2, null.
            val listWithoutDuplicates = eventsWorkday.filter { seenId.add(it.id) }
            // compareValues orders null timestamps before any non-null ones.
            workday.events = listWithoutDuplicates.sortedWith(Comparator { a, b -> compareValues(a.timestamp, b.timestamp) })
        }

        return workdays;
    }

    fun remove(workday: Workday) {
        workdayDao.delete(workday);
    }

    fun deleteWorkdayByDate(date: String) {
        // The deleted row count is only logged and never returned to the caller.
        doAsync {
            val countOfChangedLines = workdayDao.deleteWorkdayByDate(date)
            OLog.d(TAG, "Quantity of lines affected by delete operations $countOfChangedLines")
        }
    }

    fun getWorkdays(startDate: String, endDate: String): MutableLiveData<List<Workday>> {
        val dispatchId = MainApp.getInstance().ipDispatch.dispatchId
        val portalInfo = api.getWorkday(dispatchId, RESOURCE_WORKDAY, startDate, endDate)
        OLog.i(TAG, "Request: ${portalInfo.request()}")

        portalInfo.enqueue(object : Callback<PortalInfoResponse> {
            override fun onFailure(call: Call<PortalInfoResponse>, t: Throwable) {
                OLog.i(TAG, t.toString())

                // The fallback uses the current week range, not the startDate and endDate that
                // were requested.
                val weekRange = DateUtils.getWeekRange()

                doAsync {
                    val workdaysFromDatabase = findBetweenDate(weekRange.first, weekRange.second)
                    // postValue is used because this runs on the doAsync thread.
                    workdaysMutableLiveData.postValue(WorkdayViewModel.fillEmptyWorkdays(workdaysFromDatabase))
                }
            }

            override fun onResponse(call: Call<PortalInfoResponse>, response: Response<PortalInfoResponse>) {
                val outputData: MutableList<Workday> = ArrayList()
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    val body = response.body()
                    OLog.d(TAG, "PortalInfo from server: ${response.body()}")
                    doAsync {
                        // Reads the requested range so that portal workdays can be matched to
                        // stored rows by date.
                        val workdaysFromDatabase = findBetweenDate(startDate, endDate)
                        // A null body gives a null list, so the loop is skipped and an empty list
                        // is passed to fillEmptyWorkdays.
                        val workdaysFromPortal = body?.getWorkdaysFromResponse()

                        workdaysFromPortal?.forEach { workdayFromPortal ->
                            var workdayInDatabase = workdaysFromDatabase.find { it.date == workdayFromPortal.date }

                            if (workdayInDatabase == null) {
                                OLog.i(TAG, "new workday, adding in database")
                                workdayInDatabase = add(workdayFromPortal)
                            } else {
                                // The stored id is copied before the comparison and update, so the
                                // update targets the existing row.
                                workdayFromPortal.id = workdayInDatabase.id

                                if (workdayFromPortal != workdayInDatabase) {
                                    OLog.i(TAG, "workday already exists, updating database")
                                    workdayInDatabase = update(workdayFromPortal)
                                } else {
                                    OLog.i(TAG, "workday already exists, but not necessary update in database")
                                }
                            }

                            // Events are synced only when both remoteId and id are set; otherwise
                            // the workday is output with whatever events it already had.
                            workdayInDatabase.remoteId?.let { remoteId ->
                                workdayInDatabase.id?.let { id ->
                                    val eventDetailListWorkday = body.getWorkdayEventsFromResponse(workdayInDatabase)
                                    OLog.i(TAG, "Workday id: $id events: $eventDetailListWorkday")
                                    workdayEventRepository.insertWorkdayEvents(id, remoteId, eventDetailListWorkday, body.evidencesWorkdayUrl)
                                    // Events are re-read after insertion, so the output holds what
                                    // the event repository returns rather than the raw portal
                                    // list.
                                    workdayInDatabase.events = workdayEventRepository.getWorkdayEvents(id)
                                }
                            }
                            outputData.add(workdayInDatabase)
                            OLog.i(TAG, "Workday saved in data base: $workdayInDatabase")
                        }

                        // Posted once, after every portal workday has been processed.
                        workdaysMutableLiveData.postValue(WorkdayViewModel.fillEmptyWorkdays(outputData))
                    }
                } else {
                    OLog.e(TAG, "workday request error - status code: ${response.code()}")

                    // A non-success status takes the same database fallback as a network failure.
                    val weekRange = DateUtils.getWeekRange()

                    doAsync {
                        val workdaysFromDatabase = findBetweenDate(weekRange.first, weekRange.second)
                        workdaysMutableLiveData.postValue(WorkdayViewModel.fillEmptyWorkdays(workdaysFromDatabase))
                    }
                }
            }
        })

        // Returns at once, before the request completes; the value arrives later through
        // postValue.
        return workdaysMutableLiveData
    }
}
