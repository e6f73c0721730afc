/*
 * Both functions start MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an
 * existing instance in its task. playEpg tags the intent with a type and channel extras, adding
 * the start extra only when start is given. openMenu passes the menu name as the intent action.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.content.Intent

import com.brivofen.android.ottplayer.MainActivity

fun playEpg(context: Context, chanId: String?, start: Long? = null) {
    val intent = Intent(context, MainActivity::class.java)
    intent.type = "play_channel_intent_type"
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    intent.putExtra("selected_channel", chanId)
    if (start != null ) {
        intent.putExtra("selected_epg_start", start)
    }
    context.startActivity(intent)
}

fun openMenu(context: Context, menu: String) {
    val intent = Intent(context, MainActivity::class.java)
    intent.action = menu
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    context.startActivity(intent)
}
