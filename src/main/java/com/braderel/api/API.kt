/*
 * Retrofit service whose calls all return a raw ResponseBody: one streams a file from an absolute
 * URL, and two POST form-encoded fields to a relative path given at call time.
 */
package com.braderel.api

import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

interface API {
    /**
     * Return response body for the Download Image based on file url
     */
    @Streaming
    @GET
    fun downloadFileByUrl(@Url fileUrl: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("{path}")
    fun getData(
        @Path("path") path: String,
        @FieldMap hashMap: HashMap<String, String>
    ): Call<ResponseBody>

    /**
     * Same request shape as getData; only the method name differs.
     */
    @FormUrlEncoded
    @POST("{path}")
    fun downloadGradientImageById(
        @Path("path") path: String,
        @FieldMap hashMap: HashMap<String, String>
    ): Call<ResponseBody>
}
