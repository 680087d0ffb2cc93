package com.motorola.ptt.database

import android.app.Application
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.lifecycle.LiveData
import androidx.room.Room
import org.robolectric.RuntimeEnvironment

/**
 * The app's AppDatabase (AppDatabase_Impl, its schema and DAOs) in memory; LiveData queries run
 * at once on the calling thread.
 */
object RoomTestDb {
    fun build(): AppDatabase {
        // Runs LiveData work at once on the calling thread, so Room's queries and updates reach
        // observers before the next line.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            // Claims the main thread so observeForever does not reject the test thread.
            override fun isMainThread() = true
        })
        val app: Application = RuntimeEnvironment.getApplication()
        // Main-thread queries have to be allowed, since the delegate reports every thread as main.
        return Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
    }

    /** Closes the database and gives LiveData its default executors back. */
    fun release(db: AppDatabase) {
        db.close()
        // A null delegate restores the default executors, so later tests do not inherit the
        // synchronous one.
        ArchTaskExecutor.getInstance().setDelegate(null)
    }

    /** Latest value of the LiveData while it is observed. */
    fun <T> LiveData<T>.latest(): T? {
        var value: T? = null
        val observer = androidx.lifecycle.Observer<T> { value = it }
        // With the synchronous executor, observing delivers the current value before the observer
        // is removed; with no value it stays null.
        observeForever(observer)
        removeObserver(observer)
        return value
    }
}
