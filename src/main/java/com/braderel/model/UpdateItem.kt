/*
 * Serializable pair of strings that AppUpdate fills from the response's extra object.
 */
package com.braderel.model

import java.io.Serializable

class UpdateItem() : Serializable {
  var policy_url: String = ""
  var feedback_mail: String = ""
}
