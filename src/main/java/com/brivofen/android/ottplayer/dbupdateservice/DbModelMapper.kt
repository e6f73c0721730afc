/*
 * Converts between REST models and database models, in both directions. Channel and EPG mapping
 * into database models replaces most missing strings and lists with empty values. mapEpgDbModel
 * rebuilds an EPG and copies over fields that the EPG constructor does not take. Because nulls
 * become "" on the way in, a round trip returns "" where the source had null.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EpgNumeration
import com.brivofen.android.ottplayer.backend.rest.model.Photo
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.model.ChannelItem

fun mapChannelModel(channel: ChannelItem): ChannelDbModel {
    // isVisible defaults to true and isLocked to false when absent. category, position, age and
    // access pass through unchanged.
    return ChannelDbModel(
        name = channel.name ?: "",
        id = channel.id ?: "",
        category = channel.category,
        tumblr_url = channel.tumblrUrl ?: "",
        position = channel.position,
        age = channel.age,
        audio = channel.audio ?: "",
        subtitles = channel.subtitles ?: "",
        resolution = channel.resolution ?: "",
        logoSmall = channel.images?.png350LeftWhite ?: "",
        logoBig = channel.images?.baseURL ?: "",
        access = channel.access,
        isVisible = channel.isVisible ?: true,
        isLocked = channel.isLocked ?: false
    )
}

fun mapChannelModel(channels: Collection<ChannelItem>): List<ChannelDbModel> {
    return channels.map { mapChannelModel(it) }
}

fun mapEpgModel(model: EPG): EpgDbModel {
    return EpgDbModel(
        stop = model.stop,
        majorCategory = model.major_category ?: "",
        title = model.title ?: "",
        start = model.start,
        channelName = model.chan_name ?: "",
        channelId = model.chan_id ?: "",
        vendorSubtitle = model.vendorsubtitle ?: "",
        valid = model.valid,
        categories = model.categories ?: arrayListOf(),
        year = model.year ?: "",
        originalTitle = model.originalTitle ?: "",
        shortSummary = if (model.shortSummary.isNullOrEmpty()) {
            // Falls back to shortText when shortSummary is null or empty. Unlike the other fields,
            // the result here may still be null.
            model.shortText
        } else {
            model.shortSummary ?: ""
        },
        country = model.country ?: arrayListOf(),
        actors = model.actors ?: arrayListOf(),
        episode = model.numeration?.episodeNumber ?: "",
        season = model.numeration?.seasonNumber ?: "",
        ageRestriction = model.ageRestriction,
        overallRating = model.rating?.overall,
        cover = model.cover ?: "",
        thumbnail = model.thumbnail ?: ""
    )
}

fun mapEpgModel(model: List<EPG>): List<EpgDbModel> {
    return model.map { mapEpgModel(it) }
}

fun mapEpgDbModel(model: EpgDbModel): EPG {
    // Constructor arguments are positional, so their order must match EPG's parameter order.
    // Episode and season are wrapped back into an EpgNumeration.
    return EPG(
        model.stop,
        model.majorCategory,
        model.title,
        model.start,
        model.channelName,
        model.channelId,
        model.vendorSubtitle,
        model.categories,
        EpgNumeration(
            model.episode,
            model.season
        ),
        model.ageRestriction,
        model.actors,
        model.country,
        model.year,
        model.originalTitle,
        model.shortSummary,
        model.overallRating
    ).apply {
        // valid and hasReminder are set after construction because the constructor does not take
        // them.
        valid = model.valid
        hasReminder = model.hasReminder
        // Cover and thumbnail travel as a two-item photo list keyed by "cover" and "thumbnail".
        photos = arrayListOf(
            Photo("cover", model.cover),
            Photo("thumbnail", model.thumbnail)
        )
    }
}

fun mapEpgDbModel(model: List<EpgDbModel>): List<EPG> {
    return model.map { mapEpgDbModel(it) }
}
