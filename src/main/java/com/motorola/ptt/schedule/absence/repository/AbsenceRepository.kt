/*
 * Fetches absences for a date range from the remote API and hands them back as LiveData that is
 * filled later. A network failure or unsuccessful status falls back to the stored rows for the
 * same range. A successful body replaces the stored range with the server list, clears tasks on
 * each absence's date, then posts the list. Database work runs in doAsync blocks, so results are
 * delivered with postValue from a background thread.
 */
package com.motorola.ptt.schedule.absence.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.absence.api.AbsenceApi
import com.motorola.ptt.schedule.absence.api.AbsenceResponse
import com.motorola.ptt.schedule.absence.api.toAbsences
import com.motorola.ptt.schedule.absence.dao.AbsenceDao
import com.motorola.ptt.schedule.absence.model.Absence
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.util.UrlUtils
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AbsenceRepository(application: Application) : BaseRepository(application) {

    /**
     * The HTTP client comes from BaseRepository, and Gson turns JSON bodies into AbsenceResponse
     * lists.
     */
    private val api = Retrofit.Builder()
        .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AbsenceApi::class.java)
    private val absenceDao: AbsenceDao = AppDatabase.getInstance(application).absenceDao()

    /**
     * Returns at once with an empty LiveData; observers get one value only when a callback posts
     * it, and a successful response with a null body posts nothing.
     */
    fun getAbsences(startDate: String, endDate: String): LiveData<List<Absence>> =
        MutableLiveData<List<Absence>>().also { data ->
            with(api.getAbsences(startDate, endDate)) {
                OLog.d(TAG, "Request: ${request()}")
                // Callbacks arrive after the request completes, so every database read or write is
                // moved into doAsync instead of running inside them.
                enqueue(object : Callback<List<AbsenceResponse>> {
                    override fun onFailure(call: Call<List<AbsenceResponse>>, t: Throwable) {
                        OLog.w(TAG, "Rest api failed with error ${t.message}")

                        // Falling back to database
                        doAsync {
                            val absences = absenceDao.selectByRange(startDate, endDate)

                            data.postValue(absences)
                        }
                    }

                    override fun onResponse(
                        call: Call<List<AbsenceResponse>>,
                        response: Response<List<AbsenceResponse>>
                    ) {
                        OLog.d(TAG, "Response: $response")

                        if (response.isSuccessful) {
                            response.body()?.toAbsences()?.also {
                                OLog.d(
                                    TAG,
                                    "Retrieved ${it.size} answer(s): ${it.joinToString(
                                        ", ",
                                        "[",
                                        "]"
                                    )}"
                                )

                                // Insert/Update/Delete
                                doAsync {
                                    val absenceDB = absenceDao.selectByRange(startDate, endDate)

                                    // Stored rows in the range that equal no fetched absence are
                                    // deleted; for example, stored {A, B} and fetched {B, C}
                                    // deletes only A.
                                    val newAbsenceDB =
                                        absenceDB.toSet().minus(it.toSet()).toList()
                                    absenceDao.delete(newAbsenceDB)

                                    // The ids returned by insert are paired with the list by
                                    // position, so each fetched absence carries its row id before
                                    // it is posted; an empty list skips the call.
                                    if (it.isNotEmpty()) {
                                        absenceDao.insert(it)
                                            .zip(it)
                                            .forEach { (id, absence) ->
                                                absence.id = id
                                            }
                                    }

                                    // Each dated absence clears that day's tasks through a new
                                    // TaskRepository; an absence with a null date is skipped.
                                    it.forEach { absence ->
                                        absence.date?.let { date ->
                                            TaskRepository(MainApp.getInstance()).deleteTaskByDate(date)
                                                .also { count -> OLog.d(TAG, "Quantity of deleted tasks: $count on date: $date") }
                                        }
                                    }

                                    // Posted only after the writes, so observers see ids already
                                    // set.
                                    data.postValue(it)
                                }
                            }
                        } else {
                            // A non-success status is handled like a network failure, with the
                            // stored range posted instead.
                            OLog.w(
                                AbsenceRepository.TAG,
                                "Failed to send with error ${response.code()}: ${response.message()}"
                            )

                            // Falling back to database
                            doAsync {
                                val absences = absenceDao.selectByRange(startDate, endDate)

                                data.postValue(absences)
                            }
                        }

                    }
                })
            }
        }

    /**
     * Returns at once; the delete runs on a background thread with no completion signal.
     */
    fun deleteByRemoteId(remoteId: Long) {
        doAsync { absenceDao.deleteByRemoteId(remoteId) }
    }

    companion object {
        private const val TAG = "AbsenceRepository"
    }
}
