/*
 * Immutable nested data holders for a response made of a status flag and a Data payload with four
 * sections. One section carries an image in five sizes. The types hold no logic; Kotlin generates
 * equals, hashCode, copy and componentN from each primary constructor, so two instances are equal
 * when every listed property is equal.
 */
package com.braderel.model

data class ModuleContent(
    val `data`: Data,
    val status: Boolean
) {
    data class Data(
        val appshare: Appshare,
        val extras: Extras,
        val rateapp: Any,
        val updates: Updates
    ) {
        data class Appshare(
            val created_at: String,
            val deleted_at: Any,
            val featured: Int,
            val featured_at: Any,
            val id: Int,
            val image: Image,
            val link: String,
            val name: String,
            val sort: Int,
            val status: Int,
            val text: String,
            val updated_at: String
        ) {
            data class Image(
                val files: Files,
                val folder_path: String,
                val mimetype: String,
                val name: String
            ) {
                data class Files(
                    val `128px`: Px,
                    val `25pc`: Pc,
                    val `50pc`: PcX,
                    val `75pc`: PcXX,
                    val original: Original
                ) {
                    /**
                     * Px, Pc, PcX, PcXX and Original have identical fields but are distinct types,
                     * so Pc(10, 2, 10) never equals PcX(10, 2, 10).
                     */
                    data class Px(
                        val height: Int,
                        val size: Int,
                        val width: Int
                    )

                    data class Pc(
                        val height: Int,
                        val size: Int,
                        val width: Int
                    )

                    data class PcX(
                        val height: Int,
                        val size: Int,
                        val width: Int
                    )

                    data class PcXX(
                        val height: Int,
                        val size: Int,
                        val width: Int
                    )

                    data class Original(
                        val height: Int,
                        val size: Int,
                        val width: Int
                    )
                }
            }
        }

        data class Extras(
            val ads: String,
            val created_at: String,
            val deleted_at: Any,
            val featured: Int,
            val featured_at: Any,
            val feedback_mail: String,
            val id: Int,
            val insta_id: Any,
            val name: String,
            val policy_url: String,
            val purchase_policy_url: Any,
            val sort: Int,
            val status: Int,
            val updated_at: String
        )

        /**
         * The bookkeeping fields shared with Appshare and Extras are repeated here rather than
         * drawn from a common type, so a change to one class does not reach the others.
         */
        data class Updates(
            val app_ver: String,
            val created_at: String,
            val deleted_at: Any,
            val featured: Int,
            val featured_at: Any,
            val force: Int,
            val id: Int,
            val link: String,
            val link_text: Any,
            val name: String,
            val notice_message: Any,
            val sort: Int,
            val status: Int,
            val update_type: String,
            val updated_at: String
        )
    }
}
