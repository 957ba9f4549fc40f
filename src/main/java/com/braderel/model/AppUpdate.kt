package com.braderel.model

import com.braderel.api.RetrofitHelper
import com.braderel.utility.NetworkConnectivity
import com.braderel.utility.ServiceHelper
import com.selmevan.Interface.GetDataService
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AppUpdate {
    private lateinit var serviceHelper: ServiceHelper

    fun updateDialog(updateDialogDelegate: UpdateDelegate) {
        if (NetworkConnectivity.isConnected()) {
            serviceHelper = ServiceHelper()
            val requestLeftMap: HashMap<String, String> =
                RetrofitHelper().fieldMap
            val getApi: GetDataService? = serviceHelper.getAPI
            val addNewCall: Call<ResponseBody> = getApi?.getUpdate(requestLeftMap)!!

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

                        val jsonOBJECT = jsonRESULTS.optJSONObject("data")

                        if (jsonOBJECT != null) {
                            val jsonObject2 = jsonOBJECT.optJSONObject("extra")

                            val updateItem = UpdateItem().also {
                                it.policy_url = jsonObject2.optString("policy")
                                it.feedback_mail = jsonObject2.optString("feedback_mail")
                            }

                            updateDialogDelegate?.let {
                                it.onSuccess(updateItem)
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
    interface UpdateDelegate {
        fun onSuccess(
            updateItem: UpdateItem
        )

        fun onFailure(errorMessage: String)

    }
}
