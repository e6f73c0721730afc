/*
 * Names the EPG table and its columns as constants, which EpgTable uses to build its schema.
 */
@file:JvmName("EpgTableKt")

package com.brivofen.android.ottplayer.databasemodule

const val EPG_TABLE_NAME = "epg"
/**
 * Every column constant here is registered in EpgTable. Renaming one changes the schema, and
 * upgrades copy data only for names both schemas share.
 */
const val EPG_COLUMN_ID = "_id"
const val EPG_COLUMN_STOP = "stop"
const val EPG_COLUMN_MAJOR_CATEGORY = "major_category"
const val EPG_COLUMN_SUB_CATEGORIES = "sub_categories"
const val EPG_COLUMN_TITLE = "title"
const val EPG_COLUMN_START = "start"
const val EPG_COLUMN_CHANNEL_NAME = "chan_name"
const val EPG_COLUMN_CHANNEL_ID = "chan_id"
const val EPG_COLUMN_SUBTITLE = "subtitle"
const val EPG_COLUMN_VALID = "valid"
const val EPG_COLUMN_YEAR = "year"
const val EPG_COLUMN_ORIGINAL_TITLE = "originalTitle"
const val EPG_COLUMN_SHORT_SUMMARY = "short_summary"
const val EPG_COLUMN_COUNTRY = "country"
const val EPG_COLUMN_ACTORS = "actors"
const val EPG_COLUMN_EPISODE = "episode"
const val EPG_COLUMN_SEASON = "season"
/**
 * Not a column name; a separator string kept alongside them.
 */
const val SUB_CATEGORY_SPLIT_SIGN = ";"
const val EPG_COLUMN_AGE_RESTRICTION = "agerating"
const val EPG_COLUMN_OVERALL_RATING = "overall_rating"
const val EPG_COLUMN_COVER = "cover"
const val EPG_COLUMN_THUMBNAIL = "thumbnail"
