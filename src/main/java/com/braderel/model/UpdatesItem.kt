/*
 * Serializable holder for a status flag, count, server time and a list of DataBean entries, with
 * non-null defaults throughout.
 */
package com.braderel.model

import java.io.Serializable

class UpdatesItem : Serializable {
    var status = false
    var count = 0
    var server_time: Long = 0
    var data: ArrayList<DataBean> = ArrayList()

    /**
     * Entry whose strings default to empty and whose numbers default to 0, never null.
     */
    class DataBean : Serializable {
        var id: Long = 0
        var name = ""
        var update_type = ""
        var app_ver = ""
        var link = ""
        var link_text = ""
        var status = 0
        var force = 0
        var notice_message = ""
        var created_at = ""
        var updated_at = ""
        var deleted_at = ""
        var featured_at = ""
        var featured = 0
        var sort = 0
    }
}
