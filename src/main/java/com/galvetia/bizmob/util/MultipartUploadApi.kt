/*
 * A Retrofit multipart POST: @Url replaces the base URL, each parts entry becomes its own form
 * part and a null file part is left out.
 */
package com.galvetia.bizmob.util

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url

interface MultipartUploadApi {
    /**
     * Response<ResponseBody> hands non-2xx replies back as values instead of throwing.
     */
    @Multipart
    @POST
    suspend fun uploadRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @PartMap parts: HashMap<String, RequestBody>,
        @Part file: MultipartBody.Part?): Response<ResponseBody>
}
