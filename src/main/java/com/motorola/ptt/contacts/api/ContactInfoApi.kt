/*
 * A Retrofit interface that fetches the company contact list with a GET to /company/contacts.
 */
package com.motorola.ptt.contacts.api

import com.motorola.ptt.contacts.remote.ContactResponse

import retrofit2.Call
import retrofit2.http.GET

interface ContactInfoApi {

    @GET("/company/contacts")
    fun getContacts(): Call<List<ContactResponse>>

}
