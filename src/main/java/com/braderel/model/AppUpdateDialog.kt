package com.braderel.model

import com.google.gson.Gson
import com.braderel.api.RetrofitHelper
import com.braderel.pojo.UpdateData
import com.braderel.utility.Consts
import com.braderel.utility.NetworkConnectivity
import com.braderel.utility.ServiceHelper
import com.selmevan.Interface.GetDataService
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class AppUpdateDialog {
    private lateinit var serviceHelper: ServiceHelper

    fun updateDialog(updateDialogDelegate: UpdateDialogDelegate) {
        if (NetworkConnectivity.isConnected()) {
            serviceHelper = ServiceHelper()
            val requestLeftMap: HashMap<String, String> =
                RetrofitHelper().fieldMap
            val getApi: GetDataService? = serviceHelper.getAPI
            val addNewCall: Call<ResponseBody> = getApi?.getAllUpdate(requestLeftMap)!!

            addNewCall.enqueue(object : Callback<ResponseBody> {

                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    updateDialogDelegate?.let {
                        it.onFailure(
                            "try again later"
                        )
                    }
                }

                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    try {
                        val stringResponse =
                            if (response != null && response.body() != null) response.body()!!.string() else null
                        val jsonRESULTS = JSONObject(stringResponse)
                            val gson =  Gson()
                            Consts.updatesItem = gson.fromJson(stringResponse, UpdatesItem::class.java)

                        val jsonOBJECT = jsonRESULTS.optJSONArray("data")

                        val updateAllList = ArrayList<UpdateData>()

                        if (jsonOBJECT != null) {
                            for (i in 0 until jsonOBJECT.length()) {
                                val jsonObject2 = jsonOBJECT.optJSONObject(i)

                                val id = jsonObject2.optString("id")
                                val updateType = jsonObject2.optString("update_type")
                                val name = jsonObject2.optString("name")

                                val updateData = UpdateData().also {
                                    it.id = id
                                    it.update_type = updateType
                                    it.name = name
                                }

                                if (jsonObject2.has("app_ver") && !jsonObject2.isNull("app_ver")) {
                                    updateData.app_ver =
                                        jsonObject2.optString("app_ver")
                                }
                                if (jsonObject2.has("link") && !jsonObject2.isNull("link")) {
                                    updateData.link =
                                        jsonObject2.optString("link")
                                }
                                if (jsonObject2.has("link_text") && !jsonObject2.isNull("link_text")) {
                                    updateData.link_text =
                                        jsonObject2.optString("link_text")
                                }
                                if (jsonObject2.has("force") && !jsonObject2.isNull("force")) {
                                    updateData.force =
                                        jsonObject2.optInt("force")
                                }
                                if (jsonObject2.has("status") && !jsonObject2.isNull("status")) {
                                    updateData.status =
                                        jsonObject2.optString("status")
                                }

                                updateAllList.add(updateData)
                            }

                            updateDialogDelegate?.let {
                                it.onSuccess(updateAllList)
                            }
                        } else {
                            updateDialogDelegate?.let { it.onFailure("try again later") }
                        }
                    } catch (e: Exception) {
                        updateDialogDelegate?.let {
                            it.onFailure(
                                "try again later"
                            )
                        }
                    }
                }
            })
        } else {
            updateDialogDelegate?.let {
                it.onFailure(
                    "no internet connection"
                )
            }
        }
    }

    // listener for update settings response
    interface UpdateDialogDelegate {
        fun onSuccess(
            updateAllList: ArrayList<UpdateData>
        )

        fun onFailure(errorMessage: String)

    }
}
