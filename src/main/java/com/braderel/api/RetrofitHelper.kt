package com.braderel.api

import android.os.Handler
import android.os.Looper
import com.braderel.R
import com.braderel.base.MyApplication
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitHelper {
    private val service: API by lazy { retrofit().create(API::class.java) }

    fun api(): API = service

    // a new, empty request map on each read
    val fieldMap: HashMap<String, String>
        get() = HashMap()

    // enqueues call; a 2xx answer goes to onSuccess, anything else to onError
    fun callApi(call: Call<ResponseBody>, callback: ConnectionCallBack) {
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    callback.onSuccess(response)
                } else {
                    callback.onError(response.code(), response.errorBody()?.string())
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                callback.onError(-1, t.message)
            }
        })
    }

    // one condition of a "where" list: {"column":..,"operator":..,"value":..}
    fun prepareCondition(column: String, operator: String, value: String): JSONObject {
        return JSONObject().put("column", column).put("operator", operator).put("value", value)
    }

    companion object {
        // the app's API at R.string.base_url; callbacks run on the main thread, as on a device
        fun retrofit(): Retrofit {
            val handler = Handler(Looper.getMainLooper())
            return Retrofit.Builder()
                .baseUrl(MyApplication.instance!!.getString(R.string.base_url))
                .callbackExecutor { handler.post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }

    interface ConnectionCallBack {
        fun onSuccess(body: Response<ResponseBody>)
        fun onError(code: Int, error: String?)
    }
}
