/*
 * Fetches app settings from the server and passes the result back through an UpdateDelegate.
 * updateDialog checks connectivity first. When offline it reports "no internet connection" and
 * sends no request. Otherwise it queues an asynchronous call and returns at once, so the delegate
 * is called later from the Retrofit callback. The reply is read as JSON, and the policy and
 * feedback_mail strings of data.extra are copied into an UpdateItem. Any transport, parse or shape
 * problem is reported as "try again later".
 */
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
    /**
     * Assigned only on the connected path, just before the call is built.
     */
    private lateinit var serviceHelper: ServiceHelper

    fun updateDialog(updateDialogDelegate: UpdateDelegate) {
        if (NetworkConnectivity.isConnected()) {
            serviceHelper = ServiceHelper()
            val fieldMap: HashMap<String, String> =
                RetrofitHelper().fieldMap
            val getApi: GetDataService? = serviceHelper.getAPI
            val apiCall: Call<ResponseBody> = getApi?.getUpdate(fieldMap)!!

            apiCall.enqueue(object : Callback<ResponseBody> {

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
                        // The body text can be read only once. Text that is not a JSON object
                        // throws here and lands in the catch below.
                        val jsonRESULTS = JSONObject(stringResponse)

                        val jsonOBJECT = jsonRESULTS.optJSONObject("data")

                        if (jsonOBJECT != null) {
                            // If data has no extra object, this is null and the next line throws,
                            // so that reply also ends as "try again later" in the catch.
                            val extraJson = jsonOBJECT.optJSONObject("extra")

                            val updateItem = UpdateItem().also {
                                // optString gives an empty string for a missing key, so absent
                                // fields leave empty strings instead of failing.
                                it.policy_url = extraJson.optString("policy")
                                it.feedback_mail = extraJson.optString("feedback_mail")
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
