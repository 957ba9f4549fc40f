/*
 * Requests share data from the service and reports the result through the nested
 * shareResponseDelegate. shareApp fails fast when offline; otherwise it builds a ServiceHelper,
 * takes RetrofitHelper's field map and enqueues an asynchronous call. Transport errors and
 * failures while reading the body both become a generic retry message, while a readable body is
 * passed on as a raw string.
 */
package com.braderel.model

import com.braderel.api.RetrofitHelper
import com.braderel.utility.NetworkConnectivity
import com.braderel.utility.ServiceHelper
import com.braderel.utility.Utils
import com.selmevan.Interface.GetDataService
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AppShareJson {
    /**
     * Set on each shareApp call that gets past the connectivity check.
     */
    private lateinit var serviceHelper: ServiceHelper

    fun shareApp(shareResponseDelegate: shareResponseDelegate):Unit {
        if (!NetworkConnectivity.isConnected()) {
            shareResponseDelegate.onFailure(errorMessage = "no internet connection")
            return
        }
        serviceHelper= ServiceHelper()
        val fieldMap = RetrofitHelper().fieldMap
        val getAPI: GetDataService? = serviceHelper.getAPI
        (getAPI?.getJsonAppShare(fieldMap) as Call<ResponseBody>).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                Utils.Instance()!!.showLog("=== onFailure " + t!!.message)
                shareResponseDelegate.onFailure(errorMessage = "try again later")
            }
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                try {
                    // If the response or body is null, the !! below throws and the catch reports
                    // onFailure.
                    val responseBodyString = response?.body()?.string()
                    shareResponseDelegate.onSuccess(responseBodyString!!)
                } catch (e: Exception) {
                    Utils.Instance()!!.showLog("=== onFailure " + e.message)
                    shareResponseDelegate.onFailure(errorMessage = "try again later")

                }
            }
        })
    }

    interface shareResponseDelegate {
        fun onSuccess(responseString: String)
        fun onFailure(errorMessage: String)
    }
}
