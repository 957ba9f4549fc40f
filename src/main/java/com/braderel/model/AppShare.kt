/*
 * Immutable holder: a count, a list of Data entries, a server time and a status flag.
 */
package com.braderel.model

data class AppShare(
    val count: Int,
    val `data`: List<Data>,
    val server_time: Long,
    val status: Boolean
) {
    /**
     * deleted_at, featured_at and image are typed Any, so callers must check their runtime type.
     */
    data class Data(
        val created_at: String,
        val deleted_at: Any,
        val featured: Int,
        val featured_at: Any,
        val id: Int,
        val image: Any,
        val link: String,
        val name: String,
        val sort: Int,
        val status: Int,
        val text: String,
        val updated_at: String
    )
}
