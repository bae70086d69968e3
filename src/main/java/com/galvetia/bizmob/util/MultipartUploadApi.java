package com.galvetia.bizmob.util;

import java.util.HashMap;
import java.util.Map;

import kotlin.coroutines.Continuation;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Response;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

public interface MultipartUploadApi {
    @Multipart
    @POST
    Object uploadRequest(
        @Url @NotNull String url,
        @HeaderMap @NotNull Map<String, String> headers,
        @PartMap @NotNull HashMap<String, RequestBody> parts,
        @Part MultipartBody.Part file,
        @NotNull Continuation<? super Response<ResponseBody>> continuation);
}
