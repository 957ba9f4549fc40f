/*
 * Builds the GetDataService on first use from the shared Retrofit setup, once per helper.
 */
package com.braderel.utility

import com.braderel.api.RetrofitHelper
import com.selmevan.Interface.GetDataService

class ServiceHelper {
    val getAPI: GetDataService? by lazy { RetrofitHelper.retrofit().create(GetDataService::class.java) }
}
