/*
 * Serializable banner record whose text fields start null and must be null-checked;
 * modelIdentifier defaults to 0.
 */
package com.braderel.pojo

import java.io.Serializable

class ModelPromoBanner : Serializable {
    var title: String? = null

    var descTitle: String? = null

    var modelIdentifier = 0

    var imagePath: String? = null

    var link: String? = null

    var packageId: String? = null
}
