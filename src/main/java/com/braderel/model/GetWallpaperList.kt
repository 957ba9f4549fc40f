/*
 * Loads one page of wallpapers from the server and returns them with the server's total count
 * through a WallpaperListDelegate. getWallpaper puts paging, ordering and a where filter into the
 * field map, queues the request and returns. The callback caches the raw first page in
 * StoreUserData. It then maps each data entry to a WallpaperData of type 1 with a thumbnail path
 * and a full image path. A shared instance is available through Instance(). When offline, calls
 * report "no internet connection" and send no request.
 */
package com.braderel.model

import android.content.Context
import com.braderel.api.RetrofitHelper
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts
import com.braderel.utility.NetworkConnectivity
import com.braderel.utility.ServiceHelper
import com.braderel.utility.StoreUserData
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class GetWallpaperList {
    private lateinit var serviceHelper: ServiceHelper
    private var count = 1

    companion object {
        @Volatile
        private var _instance: GetWallpaperList? = null

        /**
         * Creates an instance only when none is stored yet, then returns the stored one.
         */
        fun Instance(): GetWallpaperList? {
            if (_instance == null) {
                synchronized(GetWallpaperList::class.java) { _instance = GetWallpaperList() }
            }
            return _instance
        }
    }

    var storeUserData: StoreUserData? = null

    fun getWallpaper(context: Context, page: Int, wallpaperListDelegate: WallpaperListDelegate) {
        // Replaced on each call with a store built from the given context, which the callback
        // later uses to cache page 1.
        storeUserData = StoreUserData(context)
        if (NetworkConnectivity.isConnected()) {
            serviceHelper = ServiceHelper()
            val params = JSONArray()

            val retrofitHelper = RetrofitHelper()
            val fieldMap: HashMap<String, String> = retrofitHelper.fieldMap
            // Pages hold 20 items. page is sent as given, so the first page must be 1 to match the
            // caching check below.
            fieldMap["limit"] = "20"
            fieldMap["page"] = page.toString()
            fieldMap["order_by"] = "created_at"
            // The where value is a JSON array of two conditions, status = 1 and scheduled = 0, in
            // the form prepareCondition builds, and it is sent as the array's text.
            params.put(
                retrofitHelper.prepareCondition(
                    "status",
                    "=",
                    "1"
                )
            )

            params.put(
                retrofitHelper.prepareCondition(
                    "scheduled",
                    "=",
                    "0"
                )
            )
            fieldMap["where"] = params.toString()

            val getWallpaper: Call<ResponseBody> =
                serviceHelper.getAPI?.getWallpaper(fieldMap)!!

            getWallpaper.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    val results = if (response.body() != null) response.body()!!.string() else null
                    // An error status has no body and other text is no document: both are a failed load.
                    val jsonRESULTS = try { JSONObject(results) } catch (e: Exception) {
                        wallpaperListDelegate.onFailure("try again later")
                        return
                    }

                    // Only the first page's raw text is saved, under WALLPAPER_RESPONSE. This
                    // happens before the data array is examined, so a first page with no items is
                    // still cached.
                    if (page == 1) {
                        if (results != null) {
                            storeUserData!!.setString(
                                Consts.WALLPAPER_RESPONSE,
                                results
                            )
                        }
                    }

                    //count
                    var count = jsonRESULTS.optInt("count").toFloat()

                    val array = jsonRESULTS.optJSONArray("data")
                    val wallpaperList = ArrayList<WallpaperData>()

                    if (array != null && array.length() > 0)
                        for (i in 0..array.length() - 1) {
                            val jsonPARENT = array.optJSONObject(i)
                            val wallpaperId = jsonPARENT.optString("id")

                            val jsonCHILD = jsonPARENT.optJSONObject("wallpaper")
                            val name = jsonCHILD.optString("name")
                            val folderPath = jsonCHILD.optString("folder_path")

                            // The thumbnail sits in a 128px subfolder. folder_path "w/" and name
                            // "x.jpg" give "w/128px/x.jpg", and the original path is "w/x.jpg".
                            val imageName = folderPath + "128px/" + name

                            val orignalImageName = folderPath + name

                            val wallpaperData = WallpaperData().also {
                                it.wallpaperId = wallpaperId
                                it.wallpaperImage = imageName
                                it.wallpaperOrignalImage = orignalImageName
                                it.type = 1
                            }

                            wallpaperList.add(wallpaperData)
                        }

                    // An empty or missing data array is reported as a failure, so asking for a
                    // page past the end also gives "try again later".
                    if (!wallpaperList.isEmpty()) {
                        wallpaperListDelegate?.let {
                            // count is the server's total row count as a float, 0 when absent, not
                            // the size of this page. At 20 per page, a count of 45 spans pages 1
                            // to 3.
                            it.onSuccsess(
                                count, wallpaperList
                            )
                        }
                    } else {
                        wallpaperListDelegate?.let {
                            it.onFailure(
                                "try again later"
                            )
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    wallpaperListDelegate?.let {
                        it.onFailure(
                            "try again later"
                        )
                    }
                }
            })
        } else {
            wallpaperListDelegate?.let {
                it.onFailure(
                    "no internet connection"
                )
            }
        }
    }

    interface WallpaperListDelegate {
        fun onSuccsess(totalCount: Float, wallpaperList: ArrayList<WallpaperData>)
        fun onFailure(errorMessage: String)
    }
}
