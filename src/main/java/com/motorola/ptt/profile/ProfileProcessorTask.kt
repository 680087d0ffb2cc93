/*
 * Processes a profile image in the background: doInBackground passes the input Uri to a
 * MediaProcessor and, when deleteInput is set, deletes the input file afterwards even if
 * processing failed. onPostExecute notifies the listener for any non-null result, true or false,
 * and then unregisters it. The listener is held through a WeakReference and also given to the
 * MediaProcessor, so it must be set before the task runs.
 */
package com.motorola.ptt.profile

import android.content.Context
import android.net.Uri
import com.motorola.ptt.MainApp
import com.motorola.ptt.media.MediaProcessor
import com.motorola.ptt.util.AsyncTaskWrapper
import com.motorola.ptt.util.FileUtils
import java.lang.ref.WeakReference

class ProfileProcessorTask(
    context: Context,
    private val inputImage: Uri,
    private val deleteInput: Boolean = false
) :
    AsyncTaskWrapper<Void?, Boolean, Boolean?>() {

    private val mediaProcessor: MediaProcessor = MediaProcessor(context.applicationContext)

    interface ProfileMediaProcessor : MediaProcessor.ProcessorListener {
        fun notifyProcessCompleted()
    }

    private var processorListener: WeakReference<ProfileMediaProcessor>? = null

    fun setMediaProcessListener(processListener: ProfileMediaProcessor?) {
        processorListener = WeakReference(processListener)
        mediaProcessor.setProcessListener(processListener)
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        val success = mediaProcessor.processMyProfile(inputImage)
        if (deleteInput) {
            FileUtils.deleteFileFromUri(MainApp.getInstance().applicationContext, inputImage)
        }
        return success
    }

    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)
        if (result != null) {
            processorListener?.get()?.notifyProcessCompleted()
        }
        // Passing null here also detaches the listener from the MediaProcessor.
        setMediaProcessListener(null)
    }
}
