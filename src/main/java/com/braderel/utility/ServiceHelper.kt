package com.braderel.utility

import android.os.Handler
import android.os.Looper
import com.braderel.R
import com.braderel.base.MyApplication
import com.selmevan.Interface.GetDataService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ServiceHelper {
    // callbacks run on the main thread, as on a device
    val getAPI: GetDataService? by lazy {
        val handler = Handler(Looper.getMainLooper())
        Retrofit.Builder()
            .baseUrl(MyApplication.instance!!.getString(R.string.base_url))
            .callbackExecutor { handler.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GetDataService::class.java)
    }
}
