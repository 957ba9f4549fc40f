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
            val requestLeftMap: HashMap<String, String> =
                RetrofitHelper().fieldMap
            requestLeftMap["order_by"] = "sort"
            val getApi: GetDataService? = serviceHelper.getAPI
            val addNewCall: Call<ResponseBody> = getApi?.getJsonUpdate(requestLeftMap)!!

            addNewCall.enqueue(object : Callback<ResponseBody> {

                override fun onFailure(
                    call: Call<ResponseBody>?,
                    t: Throwable?
                ) {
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


                        val jsonOBJECT = jsonRESULTS.optJSONArray("data")

                        val allPromoBanner: ArrayList<WallpaperData> =
                            ArrayList<WallpaperData>()

                        if (jsonOBJECT != null) {
                            for (i in 0 until jsonOBJECT.length()) {
                                val jsonObject2 = jsonOBJECT.optJSONObject(i)

                                val id = jsonObject2.optString("id")
                                val ads_type = jsonObject2.optString("ads_type")
                                val name = jsonObject2.optString("name")
                                val bannerJsonObject = jsonObject2.optJSONObject("icon_banner_image")
                                val banerImageName = bannerJsonObject.optString("name")
                                val banerFolderPath = bannerJsonObject.optString("folder_path")
                                val fullPathImage = banerFolderPath + banerImageName
                                val title = jsonObject2.optString("title")
                                val desc_title = jsonObject2.optString("discription")

                                val allPromoBannerModel = WallpaperData()

                                val modelBanner =
                                    ModelPromoBanner()

                                if (jsonObject2.has("link") && !jsonObject2.isNull("link")) {
                                    modelBanner.link = jsonObject2.optString("link")
                                    modelBanner.modelIdentifier = Consts.LINK_ID
                                } else if (jsonObject2.has("pacakge") && !jsonObject2.isNull("pacakge")) {
                                    modelBanner.packageId =
                                        jsonObject2.optString("pacakge")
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
