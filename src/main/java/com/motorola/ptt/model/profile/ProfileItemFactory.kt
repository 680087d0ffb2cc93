/*
 * Builds the labelled rows shown for one kind of profile detail: emails, phones or PTT ufmis.
 * createProfileItem takes the non-empty values from the matching ProfileView list and numbers each
 * row after the section name. If nothing is found, it adds one placeholder row, chosen by
 * comparing the profile's ufmi with the app's ipDispatch dispatchId.
 */
package com.motorola.ptt.model.profile

import android.content.Context
import com.motorola.ptt.MainApp
import com.motorola.ptt.R

object ProfileItemFactory {

    enum class ProfileItemType {
        Email,
        Phone,
        PTT
    }

    /**
     * Returns at least one item; a null targetProfile yields only the placeholder row.
     */
    fun createProfileItem(context: Context, profileItemType: ProfileItemType, targetProfile: ProfileView?): List<ProfileItem> {
        val answer = ArrayList<ProfileItem>()
        val values = arrayListOf<String>()
        val name: String

        when (profileItemType) {
            ProfileItemType.Email -> {
                name = context.resources.getString(R.string.profile_email)
                targetProfile?.emails?.forEach { email ->
                    if (email.email.isNotEmpty()) {
                        values.add(email.email)
                    }
                }
            }

            ProfileItemType.Phone -> {
                name = context.resources.getString(R.string.phone)
                targetProfile?.phones?.forEach { phone ->
                    if (phone.number.isNotEmpty()) {
                        values.add(phone.number)
                    }
                }
            }

            ProfileItemType.PTT -> {
                name = context.resources.getString(R.string.ptt)
                targetProfile?.ufmis?.forEach { ufmi ->
                    if (ufmi.ufmi.isNotEmpty()) {
                        values.add(ufmi.ufmi)
                    }
                }
                // PTT lists the profile's own ufmi first, even if empty, as "<name> 1", and the
                // ufmis entries then continue from 2.
                targetProfile?.profile?.let { p ->
                    answer.add(ProfileItem(p.ufmi, "$name ${answer.size + 1}"))
                }
            }
        }

        // Labels count from answer.size + 1, so two emails give "<name> 1" and "<name> 2".
        values.forEach { v ->
            answer.add(ProfileItem(v, "$name ${answer.size + 1}"))
        }

        // For PTT this is reached only with a null targetProfile, since the own ufmi was already
        // added.
        if (answer.isEmpty()) {
            val ipDispatchId = MainApp.getInstance().ipDispatch.dispatchId
            val profileDispatchId = targetProfile?.profile?.ufmi
            // The user's own profile gets an "insert" prompt instead of the no-info placeholder
            if (ipDispatchId == profileDispatchId) {
                // The else branch covers PTT only, which gets no insert prompt.
                val info = when (profileItemType) {
                    ProfileItemType.Email -> context.resources.getString(R.string.profile_insert_email)
                    ProfileItemType.Phone -> context.resources.getString(R.string.profile_insert_phone)
                    else -> context.resources.getString(R.string.no_info)
                }

                answer.add(ProfileItem(info, "$name ${answer.size + 1}"))
            } else {
                val info = context.resources.getString(R.string.no_info)
                answer.add(ProfileItem(info, "$name ${answer.size + 1}"))
            }
        }

        return answer
    }
}
