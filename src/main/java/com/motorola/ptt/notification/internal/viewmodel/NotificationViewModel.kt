/*
 * Exposes the repository's notification list to observers through a MediatorLiveData and passes
 * read and remove actions straight to the repository. Nothing reaches the notifications field
 * until getNotifications wires the repository source in.
 */
package com.motorola.ptt.notification.internal.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.repository.NotificationRepository

class NotificationViewModel(application: Application) : AndroidViewModel(application) {

    private val notificationRepository = NotificationRepository(application)
    val notifications = MediatorLiveData<List<InternalNotification>>()

    /**
     * Copies each list emitted by the attached source into notifications unchanged, so observers
     * see exactly what the repository emits.
     */
    private val notificationMediatorObserver = Observer<List<InternalNotification>> {
        notifications.value = it
    }

    /**
     * Only attaches the source and returns nothing. Observers of notifications get data after this
     * call, not from the call itself.
     */
    fun getNotifications() {
        notifications.addSource(notificationRepository.getNotifications(), notificationMediatorObserver)
    }

    /**
     * No result comes back here. Callers learn of the change only if the repository's source emits
     * a new list.
     */
    fun markNotificationAsRead(remoteIds: List<Long>) {
        notificationRepository.markNotificationAsRead(remoteIds)
    }

    fun markAllNotificationAsRead() {
        notificationRepository.markAllNotificationAsRead()
    }

    fun removeNotification(remoteIds: List<Long>) {
        notificationRepository.removeNotification(remoteIds)
    }

    companion object {
        const val TAG = "NotificationViewModel"
    }
}
