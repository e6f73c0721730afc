/*
 * A placeholder row that carries only its type, EMPTY_ROW by default.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

class EmptyRow constructor(override val type: Type = Type.EMPTY_ROW) : Row(type) {

}
