/*
 * Declares Retrofit endpoints whose results come back as a raw ResponseBody, left for the caller
 * to parse. Most endpoints send a caller-built HashMap as URL-encoded form fields, so the field
 * names and values are decided wherever that map is built.
 */
package com.selmevan.Interface

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Query

interface GetDataService {

    @FormUrlEncoded
    @POST("updates")
    fun getAllUpdate(@FieldMap KeyValue: HashMap<String, String>): Call<ResponseBody>

    /**
     * Sends four form fields, and the Int parameters are encoded as their decimal text.
     */
    @FormUrlEncoded
    @POST("retrofit-demo.php")
    fun getEmployeeData(
        @Field("company_no") company_no: Int,
        @Field("company_no1") company_no1: String,
        @Field("company_no2") company_no2: Int,
        @Field("company_no3") company_no3: Int
    ): Call<ResponseBody>

    /**
     * Uses the same path as getEmployeeData, but sends a GET with company_no in the query string.
     */
    @GET("retrofit-demo.php")
    fun getEmployee(@Query("company_no") company_no: Int): Call<ResponseBody>

    @Multipart
    @POST("retrofit-demo.php")
    fun getMultiPart()

    /**
     * The path is update, which differs from the updates path used by getAllUpdate.
     */
    @FormUrlEncoded
    @POST("update")
    fun getUpdate(@FieldMap KeyValue: HashMap<String, String>): Call<ResponseBody>

    @FormUrlEncoded
    @POST("contents")
    fun getWallpaper(@FieldMap KeyValue: HashMap<String, String>): Call<ResponseBody>

    @FormUrlEncoded
    @POST("ads")
    fun getJsonUpdate(@FieldMap KeyValue: HashMap<String, String>): Call<ResponseBody>

    @FormUrlEncoded
    @POST("appshare")
    fun getJsonAppShare(@FieldMap KeyValue: HashMap<String, String>): Call<ResponseBody>

    @FormUrlEncoded
    @POST("pages/privacy-policy")
    fun getPrivacypolicy(@FieldMap KeyValue: HashMap<String, String>): Call<ResponseBody>

    @FormUrlEncoded
    @POST("install")
    fun getInstall(@FieldMap KeyValue: HashMap<String, String>): Call<ResponseBody>


}
