/*
 * Fetches the list of update entries from the server and passes it back through an
 * UpdateDialogDelegate. When online, updateDialog queues the request and returns. The callback
 * parses the body twice: once with Gson into the shared Consts.updatesItem, and once by hand into
 * UpdateData objects from the data array. When offline it reports "no internet connection" and
 * sends no request. A failed call, an unparsable body or a missing data array reports "try again
 * later".
 */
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
            val fieldMap: HashMap<String, String> =
                RetrofitHelper().fieldMap
            val getApi: GetDataService? = serviceHelper.getAPI
            val apiCall: Call<ResponseBody> = getApi?.getAllUpdate(fieldMap)!!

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
                        val jsonRESULTS = JSONObject(stringResponse)
                            val gson =  Gson()
                            // This global is written before the data array is checked, so it can
                            // hold a new value even when the delegate then gets onFailure. A Gson
                            // parse error throws into the catch and leaves the old value in place.
                            Consts.updatesItem = gson.fromJson(stringResponse, UpdatesItem::class.java)

                        // A missing or non-array data value gives null here and leads to the
                        // failure branch. An empty array passes through instead and yields
                        // onSuccess with an empty list.
                        val jsonARRAY = jsonRESULTS.optJSONArray("data")

                        val updateAllList = ArrayList<UpdateData>()

                        if (jsonARRAY != null) {
                            for (i in 0 until jsonARRAY.length()) {
                                // A non-object element makes this null and the next read throws,
                                // so one bad element fails the whole response through the catch.
                                val updateJson = jsonARRAY.optJSONObject(i)

                                // id, update_type and name are always assigned, as empty strings
                                // when absent.
                                val id = updateJson.optString("id")
                                val updateType = updateJson.optString("update_type")
                                val name = updateJson.optString("name")

                                val updateData = UpdateData().also {
                                    it.id = id
                                    it.update_type = updateType
                                    it.name = name
                                }

                                // The has and isNull check keeps the UpdateData default when a key
                                // is absent or JSON null. Calling optString on a JSON null would
                                // store the text "null" instead.
                                if (updateJson.has("app_ver") && !updateJson.isNull("app_ver")) {
                                    updateData.app_ver =
                                        updateJson.optString("app_ver")
                                }
                                if (updateJson.has("link") && !updateJson.isNull("link")) {
                                    updateData.link =
                                        updateJson.optString("link")
                                }
                                if (updateJson.has("link_text") && !updateJson.isNull("link_text")) {
                                    updateData.link_text =
                                        updateJson.optString("link_text")
                                }
                                if (updateJson.has("force") && !updateJson.isNull("force")) {
                                    // Read as an int, so a value that cannot be read as a number
                                    // gives 0 from optInt.
                                    updateData.force =
                                        updateJson.optInt("force")
                                }
                                if (updateJson.has("status") && !updateJson.isNull("status")) {
                                    updateData.status =
                                        updateJson.optString("status")
                                }

                                updateAllList.add(updateData)
                            }

                            updateDialogDelegate?.let {
                                // Entries keep the order of the server array.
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
