/*
 * Shows the current user's header: photo, name, dispatch id and online or offline state. After the
 * view exists, onViewCreated gets a fragment-scoped ProfileViewModel, and getProfile observes the
 * profile for MainApp's dispatchId. Each emission either binds the profile or, when it is null,
 * falls back to a placeholder header. The observer and its LiveData are kept in fields so that
 * removeProfileObserver, called from onDestroy, can detach it. Service state is read from
 * MainApp.isAttached, and updateServiceStatus can be called again to refresh it.
 */
package com.motorola.ptt.settings.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.viewmodel.ProfileViewModel
import de.hdodenhof.circleimageview.CircleImageView

class UserProfileHeaderFragment: Fragment() {
    companion object {
        val TAG = "UserProfileHeaderFragment"
        @JvmStatic
        fun newInstance() = UserProfileHeaderFragment().apply { arguments = Bundle() }
    }
    private var profileViewModel: ProfileViewModel? = null
    private var profileByUfmi: LiveData<ProfileView>? = null
    private var observe: Observer<ProfileView>? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_profile_header, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This must be set before getProfile, which reads profileViewModel; if it were null,
        // observation would never start and no error would show.
        profileViewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        super.onViewCreated(view, savedInstanceState)
        getProfile()
    }

    private fun bindView(userProfileData: Pair<Profile, String>) {
        val (profile,ufmi) = userProfileData
        // ufmi is the id captured when observation began; it is not read again on each update.
        requireView().findViewById<TextView>(R.id.text_view_user_ufmi).text = ufmi
        updateServiceStatus()
        ProfileUtils.loadImage(profile,
            requireView().findViewById(R.id.image_view_user_photo), ProfileUtils.AvatarSize.PROFILE)
        // A null name leaves whatever text the name view already shows.
        profile.name?.let { requireView().findViewById<TextView>(R.id.text_view_user_name).text = it }
    }

    private fun getProfile() {
        val ufmi = MainApp.getInstance().ipDispatch.dispatchId
        profileByUfmi = profileViewModel?.getProfileByUfmi(ufmi)
        // The observer is bound to viewLifecycleOwner, so updates stop once the view is destroyed
        // and bindView is not reached without a view.
        observe = profileByUfmi?.let { data ->
            object : Observer<ProfileView> {
                override fun onChanged(u: ProfileView?) =
                    u?.let { bindView(Pair(it.profile,ufmi)) } ?: setupDefaultHeader()
            }.also { data.observe(viewLifecycleOwner, it) }
        }
    }

    private fun setupDefaultHeader() {
        requireView().findViewById<CircleImageView>(R.id.image_view_user_photo)
            .setImageResource(R.drawable.ic_contact_picture_holo_light)
        requireView().findViewById<TextView>(R.id.text_view_user_ufmi).run {
            text = MainApp.getInstance().ipDispatch.dispatchId
        }
        requireView().findViewById<TextView>(R.id.text_view_user_status).text = getString(R.string.service_offline_indicator)
        requireView().findViewById<CircleImageView>(R.id.image_view_status).setBackgroundResource(R.drawable.circle_offline)
    }

    /**
     * It uses requireView, so calling it before onCreateView or after the view is destroyed throws
     * IllegalStateException.
     */
    fun updateServiceStatus() {
        if(MainApp.getInstance().isAttached) {
            requireView().findViewById<TextView>(R.id.text_view_user_status).text = getString(R.string.service_online_indicator)
            requireView().findViewById<CircleImageView>(R.id.image_view_status).setBackgroundResource(R.drawable.circle_online)
        } else {
            requireView().findViewById<TextView>(R.id.text_view_user_status).text = getString(R.string.service_offline_indicator)
            requireView().findViewById<CircleImageView>(R.id.image_view_status).setBackgroundResource(R.drawable.circle_offline)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        removeProfileObserver()
    }

    fun removeProfileObserver() {
        // This does nothing if no observer was registered, and a repeat call only asks to remove
        // an observer that is already gone.
        observe?.let { profileByUfmi?.removeObserver(it) }
    }
}
