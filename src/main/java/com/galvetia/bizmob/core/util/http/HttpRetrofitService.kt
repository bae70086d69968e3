/*
 * Declares the server's Retrofit endpoints and creates proxies for them through BaseHttpService.
 * createSecureInterface builds a client with the general timeouts and adds the given header to
 * every request, while createInterface uses the file timeouts and adds no extra headers.
 */
package com.galvetia.bizmob.core.util.http

import com.google.gson.JsonObject
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import json.*
import json.JsonObject2

object HttpRetrofitService : BaseHttpService() {

    interface BizmobServerInterface {
        /**
         * The trcode path value is URL-encoded and placed before ".json", so trcode "LOGIN" posts
         * to baseUrl + "LOGIN.json" with params sent as form fields.
         */
        @FormUrlEncoded
        @POST("{trcode}.json")
        fun getTrcodeResponseJson(@Path("trcode") path: String, @FieldMap(encoded = false) params: HashMap<String, Any>): Call<JsonObject>

        @GET(value = "bizMOB/app.config")
        fun getAppConfig(): Call<JsonObject>

        @Multipart
        @POST("upload/")
        fun postFile(@PartMap fileList: Map<String, RequestBody>, @Part("json") request: String): Call<JsonObject>

        @Multipart
        @POST("{trcode}.json")
        fun sendRequestWithFile(@Path("trcode") path: String, @Part("message") msg: RequestBody, @Part file: MutableList<MultipartBody.Part>): Call<JsonObject>

        @POST("upload/")
        fun uploadMultiFile(@Body file: RequestBody): Call<JsonObject>

        @GET
        fun requestFile(): Call<ResponseBody>
    }

    @JvmStatic
    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    fun createSecureInterface(baseUrl: String, header: JsonObject2?): BizmobServerInterface {

        // The cast holds because Retrofit's create returns a proxy that implements the requested
        // interface.
        return createSecureService(BizmobServerInterface::class.java, baseUrl, header) as BizmobServerInterface
    }

    @JvmStatic
    fun createInterface(baseUrl: String): BizmobServerInterface {

        return createService(BizmobServerInterface::class.java, baseUrl, getFileConnectionTimeout(), getFileSocketTimeout()) as BizmobServerInterface
    }
}
