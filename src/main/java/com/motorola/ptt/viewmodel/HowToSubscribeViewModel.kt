/*
 * Supplies the subscription instruction items to the UI as LiveData, with each item's title and
 * description decoded from Base64 before observers receive them. When the device is offline, it
 * returns a separate error resource and does not query the repository. Otherwise, it wraps the
 * repository stream in a mapping once and returns that same instance on later calls.
 */
package com.motorola.ptt.viewmodel

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.motorola.ptt.model.profile.remote.HowToSubscribeItem
import com.motorola.ptt.repository.HowToSubscribeRepository
import com.motorola.ptt.repository.Resource
import com.motorola.ptt.util.NetworkUtils

class HowToSubscribeViewModel(application: Application) : AndroidViewModel(application) {

    private val howToSubscribeRepository = HowToSubscribeRepository(application)
    private var howToSubscribeItem: LiveData<Resource<List<HowToSubscribeItem>>>? = null

    fun getHowToSubscribeItems(): LiveData<Resource<List<HowToSubscribeItem>>> {
        val context = getApplication<Application>()
        if (!NetworkUtils.isNetworkConnected(context)) {
            val result = MutableLiveData<Resource<List<HowToSubscribeItem>>>()
            // The offline result is an error with code 0 and no data. It is not cached, so the
            // next call made while online still builds the repository stream.
            result.value = Resource.error(0, null)

            return result
        }

        if (howToSubscribeItem == null) {
            howToSubscribeItem = Transformations.map(howToSubscribeRepository.getHowToSubscribeItems()) { resource ->
                // Titles and descriptions are delivered Base64-encoded
                resource.data?.let { data ->
                    for (howToSubscribeItem in data) {
                        // Decoding overwrites the fields on the item objects themselves, so the
                        // mapped resource carries the same list now holding plain text;
                        // String(bytes) uses the platform default charset.
                        val decodeDescription = Base64.decode(howToSubscribeItem.description, Base64.DEFAULT)
                        howToSubscribeItem.description = String(decodeDescription)

                        val decodeTitle = Base64.decode(howToSubscribeItem.title, Base64.DEFAULT)
                        howToSubscribeItem.title = String(decodeTitle)
                    }
                }
                resource
            }
        }

        return howToSubscribeItem!!
    }
}
