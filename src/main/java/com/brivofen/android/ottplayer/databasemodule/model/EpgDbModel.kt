/*
 * Program guide entry as stored in the database, with start, stop and validity times plus optional
 * descriptive metadata. DbModelMapper converts it to and from the REST EPG model.
 */
package com.brivofen.android.ottplayer.databasemodule.model

class EpgDbModel(
    val stop: Long,
    val majorCategory: String?,
    val title: String?,
    val start: Long,
    val channelName: String?,
    val channelId: String,
    val vendorSubtitle: String?,
    val valid: Long,
    val categories: List<String>?,
    val year: String?,
    val originalTitle: String?,
    val shortSummary: String?,
    val country: List<String>?,
    val actors: List<String>?,
    val episode: String?,
    val season: String?,
    val ageRestriction: String?,
    val overallRating: Double?,
    val cover: String?,
    val thumbnail: String?
) {

    /**
     * Not a constructor parameter, so it starts false and must be set after the entry is built.
     */
    var hasReminder: Boolean = false
}
