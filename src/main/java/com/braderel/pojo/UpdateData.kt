/*
 * Serializable update record: all fields are nullable Strings starting null except force, an Int
 * defaulting to 0.
 */
package com.braderel.pojo

import java.io.Serializable

class UpdateData : Serializable {
    var id: String? = null

    var name: String? = null

    var app_ver: String? = null

    var link: String? = null

    var link_text: String? = null

    var update_type: String? = null

    var notice_message: String? = null

    var status: String? = null

    var force = 0
}
