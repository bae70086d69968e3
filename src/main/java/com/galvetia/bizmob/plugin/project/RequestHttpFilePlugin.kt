/*
 * Sends a list of multipart uploads in parallel and returns one result per item to the web
 * callback. handleCall runs on an IO coroutine and reads callback, timeout and list. It builds one
 * Retrofit service with that timeout and starts an async uploadFiles for each item. uploadFiles
 * turns every outcome, whether success, HTTP error or exception, into a JSON object, so awaitAll
 * always gets a full list. The results are gathered into resultArray and delivered under list with
 * result true, on the main thread.
 */
package com.galvetia.bizmob.plugin.project

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.util.MultipartUploadApi
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import json.*
import json.JsonArray
import json.JsonObject2

/**
 * 파일을 포함한 multipart 요청들을 병렬로 보내고, 결과 목록을 콜백으로 돌려주는 Plugin
 * - param.callback : 콜백 이름
 * - param.timeout  : 연결/읽기/쓰기 타임아웃 (초)
 * - param.list     : [{ url, header, body, fileUrl, filename }, ...]
 */
class RequestHttpFilePlugin : BMCPlugin() {

    // =========================================================
    // 1) Properties
    // =========================================================
    private val TAG = RequestHttpFilePlugin::class.java.simpleName
    /**
     * Seconds applied to connect, read and write; the value stays on the plugin, so a call without
     * timeout uses the last value given.
     */
    private var timeout = 30
    private val resultArray = JsonArray()
    private val resultData = JsonObject2()

    // =========================================================
    // 5) Transaction Method [시작]
    // =========================================================
    private fun createApiService(seconds: Long): MultipartUploadApi {
        // With timeout 10, connecting, reading and writing may each take up to 10 seconds, counted
        // separately.
        val client = OkHttpClient.Builder()
            .connectTimeout(seconds, TimeUnit.SECONDS)
            .readTimeout(seconds, TimeUnit.SECONDS)
            .writeTimeout(seconds, TimeUnit.SECONDS)
            .build()

        // Retrofit needs a base URL to build; each request passes its own url to uploadRequest.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://upload.example")
            .client(client)
            .build()

        return retrofit.create(MultipartUploadApi::class.java)
    }

    /**
     * Failures come back as result false with error_msg instead of being thrown, so one bad item
     * does not fail its siblings.
     */
    private suspend fun uploadFiles(apiService: MultipartUploadApi, item: JsonObject2): JsonObject2 {
        val resResult = JsonObject2()
        try {
            // A failure reading any of these fields ends in the catch below, with result false for
            // this item.
            val url = item.getString("url")
            val header = item.getJSONObject("header")
            val body = item.getJSONObject("body")

            val fileUrl = item.getString("fileUrl")
            val filename = item.getString("filename")

            val headerMap = HashMap<String, String>()
            if(header.length() > 0) {
                val keyIterator = header.keys()
                while (keyIterator.hasNext()) {
                    val key = keyIterator.next().toString()
                    headerMap[key] = header.getString(key)
                }
            }

            // Every body value is sent as its own text/plain part under its key.
            val bodyMap = HashMap<String, RequestBody>()
            val keyIterator = body.keys()
            while (keyIterator.hasNext()) {
                val key = keyIterator.next().toString()
                val value = body.getString(key)
                val mTextType = "text/plain".toMediaTypeOrNull()
                val rBody = value!!.toRequestBody(mTextType)
                bodyMap[key] = rBody
            }



            // 3. Multipart 파트 생성 (파일이 있는 경우에만)
            var filePart: MultipartBody.Part? = null
            val file = File(fileUrl)
            // If no file exists at fileUrl, the request still goes out, without a file part.
            if (file.exists()) {
                val mediaType = "application/octet-stream".toMediaTypeOrNull()
                val requestFile = file.asRequestBody(mediaType)
                // The file is sent in the form field file, with filename as the name the server
                // sees.
                filePart = MultipartBody.Part.createFormData("file", filename, requestFile)
            }

            // 4. API 호출 (서스펜드 함수이므로 바로 결과 반환)
            val response = apiService.uploadRequest(url!!, headerMap, bodyMap, filePart)

            // code and filename are recorded whatever the outcome, so the caller can match results
            // to files.
            resResult.putInt("code", response.code())
            resResult.put("filename", filename)

            if(response.isSuccessful) {
                val result = response.body()?.string() ?: ""
                resResult.putBoolean("result", true)
                try {
                    // A body that parses as a JSON object is stored as an object; anything else,
                    // such as plain text, falls back to the raw string.
                    val temp = JsonObject2(result)
                    resResult.put("response", temp)
                } catch (e: Exception) {
                    resResult.put("response", result)
                }
            } else {
                resResult.putBoolean("result", false)
                // Non-2xx replies keep the server's error body as error_msg.
                resResult.put("error_msg", response.errorBody()?.string())
            } // if-else end
        } catch (e: Exception) {
            e.printStackTrace()

            resResult.putBoolean("result", false)
            resResult.put("error_msg", e.message)
        } // try-catch end
        return resResult
    }

    // =========================================================
    // 5) Transaction Method [종료]
    // =========================================================

    // =========================================================
    // 6) Public Method [시작]
    // =========================================================
    override fun handleCall(params: JsonObject2?) {
        // A new scope on the IO dispatcher keeps the network work off the main thread.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                /**
                 * ---------------------------------------
                 * 1. 파라미터 사용하기
                 * ---------------------------------------
                 */
                var param = params!!.getJSONObject("param")
                if(param!!.has("callback")) callback = param!!.getString("callback")

                if(param!!.has("timeout")) timeout = param!!.getInt("timeout")
                val list = if(param!!.has("list")) param!!.getJSONArray("list") else JsonArray()
                // A missing list is treated as empty and answered with result false and
                // error_message.
                if(list.length() < 1) {
                    resultData.putBoolean("result", false)
                    resultData.put("error_message", "list is empty")
                    listener!!.execute("callback", callback, resultData)
                    return@launch
                } // if end

                // One service, and so one timeout, serves every item.
                val apiService = createApiService(timeout.toLong())

                // 3. 비동기 병렬 실행 (Async & Await)
                val resultList = mutableListOf<Deferred<JsonObject2>>()
                val listLength = list.length()
                for (index in 0 until listLength) {
                    val item = list.getJSONObject(index)
                    // async 블록으로 감싸서 각 작업을 독립적인 코루틴으로 실행
                    val deferred = async {
                        // Repository나 Api 호출 메서드는 suspend 함수여야 합니다.
                        uploadFiles(apiService, item)
                    }
                    // The async children start right away and run concurrently on the IO
                    // dispatcher.
                    resultList.add(deferred)
                } // for end

                // 4. 모든 작업이 끝날 때까지 대기 (awaitAll)
                val waitList = resultList.awaitAll()
                // awaitAll returns results in the order of the deferreds, so entry i of list
                // answers item i.
                for(uploadResult in waitList) {
                    resultArray.put(uploadResult)
                }

                resultData.putBoolean("result", true)
                resultData.put("list", resultArray)

                // The success callback is switched to the main thread; the empty-list and failure
                // callbacks run on the IO thread.
                withContext(Dispatchers.Main) {
                    listener!!.execute("callback", callback, resultData)
                }
            } catch (e: Exception) {
                // Reached by errors outside uploadFiles, such as a failure reading param, which
                // then report result false with error_message.
                e.printStackTrace()
                resultData.putBoolean("result", false)
                resultData.put("error_message", e.message)
                listener!!.execute("callback", callback, resultData)
            } // try-catch end
        } // launch end

    }

    // =========================================================
    // 6) Public Method [종료]
    // =========================================================
    
}
