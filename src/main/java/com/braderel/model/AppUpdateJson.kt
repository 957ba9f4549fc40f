/*
 * Loads promo banner entries from the server and returns them as WallpaperData items through an
 * updateResponseDelegate. updateVersion adds order_by=sort to the base field map, queues the
 * request and returns. The callback turns each object in the data array into a ModelPromoBanner
 * wrapped in a WallpaperData of type 0. When offline it reports "no internet connection" and sends
 * no request. A failed call, a parse error or a missing data array reports "try again later", and
 * call and parse errors are also written to the log helper.
 */
package com.braderel.model

import com.braderel.api.RetrofitHelper
import com.braderel.pojo.ModelPromoBanner
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts
import com.braderel.utility.NetworkConnectivity
import com.braderel.utility.ServiceHelper
import com.braderel.utility.Utils
import com.selmevan.Interface.GetDataService
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class AppUpdateJson {
    private lateinit var serviceHelper: ServiceHelper

    fun updateVersion(delegate: updateResponseDelegate) {
        if (NetworkConnectivity.isConnected()) {
            serviceHelper = ServiceHelper()
            val fieldMap: HashMap<String, String> =
                RetrofitHelper().fieldMap
            // Asks for rows ordered by sort, and banners are added in the order the server returns
            // them.
            fieldMap["order_by"] = "sort"
            val getApi: GetDataService? = serviceHelper.getAPI
            val apiCall: Call<ResponseBody> = getApi?.getJsonUpdate(fieldMap)!!

            apiCall.enqueue(object : Callback<ResponseBody> {

                override fun onFailure(
                    call: Call<ResponseBody>?,
                    t: Throwable?
                ) {
                    // Logs the transport error's message before the delegate gets the generic
                    // failure text.
                    Utils.Instance()!!
                        .showLog("=== onFailure " + t!!.message)
                    delegate?.let {
                        it.onFailure(
                            "try again later"
                        )
                    }
                }

                override fun onResponse(
                    call: Call<ResponseBody>?,
                    response: Response<ResponseBody>?
                ) {
                    try {
                        val stringResponse =
                            if (response != null && response.body() != null) response.body()!!.string() else null
                        val jsonRESULTS = JSONObject(stringResponse)


                        val jsonARRAY = jsonRESULTS.optJSONArray("data")

                        val allPromoBanner: ArrayList<WallpaperData> =
                            ArrayList<WallpaperData>()

                        if (jsonARRAY != null) {
                            for (i in 0 until jsonARRAY.length()) {
                                val bannerJson = jsonARRAY.optJSONObject(i)

                                val id = bannerJson.optString("id")
                                val ads_type = bannerJson.optString("ads_type")
                                val name = bannerJson.optString("name")
                                // Each banner must carry an icon_banner_image object. If it is
                                // missing, this is null, the next line throws, and the whole
                                // response fails through the catch.
                                val bannerJsonObject = bannerJson.optJSONObject("icon_banner_image")
                                val banerImageName = bannerJsonObject.optString("name")
                                val banerFolderPath = bannerJsonObject.optString("folder_path")
                                // The image path is the folder path followed by the file name,
                                // with no separator added. For example, folder_path "banners/" and
                                // name "a.png" give "banners/a.png".
                                val fullPathImage = banerFolderPath + banerImageName
                                val title = bannerJson.optString("title")
                                // The description is read from the key "discription", and a
                                // missing key gives an empty string.
                                val desc_title = bannerJson.optString("discription")

                                val allPromoBannerModel = WallpaperData()

                                val modelBanner =
                                    ModelPromoBanner()

                                // A non-null link takes precedence: the banner is marked LINK_ID
                                // and any pacakge value is ignored. Only without a link is pacakge
                                // read and the banner marked PAKAGE_ID. With neither, link,
                                // packageId and modelIdentifier keep their ModelPromoBanner
                                // defaults.
                                if (bannerJson.has("link") && !bannerJson.isNull("link")) {
                                    modelBanner.link = bannerJson.optString("link")
                                    modelBanner.modelIdentifier = Consts.LINK_ID
                                } else if (bannerJson.has("pacakge") && !bannerJson.isNull("pacakge")) {
                                    modelBanner.packageId =
                                        bannerJson.optString("pacakge")
                                    modelBanner.modelIdentifier = Consts.PAKAGE_ID
                                }
                                //set model promo banner data
                                modelBanner.title =
                                    title
                                modelBanner.descTitle =
                                    desc_title
                                modelBanner.imagePath =
                                    fullPathImage
                                //put promo baner model
                                allPromoBannerModel.modelBanner =
                                    modelBanner
                                // Type 0 marks a promo banner entry, while GetWallpaperList gives
                                // its wallpaper entries type 1, so the two kinds can be told apart
                                // by type.
                                allPromoBannerModel.type =
                                    0
                                allPromoBanner.add(allPromoBannerModel)

                            }

                            //response callback
                            delegate?.let {
                                it.onSuccess(
                                    allPromoBanner
                                )
                            }
                        } else {
                            // Reached only when data is missing or not an array. An empty array
                            // gives onSuccess with an empty list instead.
                            delegate?.let { it.onFailure("try again later") }
                        }
                    } catch (e: Exception) {
                        Utils.Instance()!!
                            .showLog("=== onFailure " + e.message)
                        delegate?.let {
                            it.onFailure(
                                "try again later"
                            )
                        }
                    }
                }
            })
        } else {
            delegate?.let {
                it.onFailure(
                    "no internet connection"
                )
            }
        }
    }

    // listener for promo configuration
    interface updateResponseDelegate {
        fun onSuccess(
            allPromoBanner: ArrayList<WallpaperData>
        )

        fun onFailure(errorMessage: String)
    }
}
