/*
 * Carries the Throwable from a failed database update.
 */
package com.brivofen.android.ottplayer.dbupdateservice

class DbUpdateFailedEvent(val throwable: Throwable) {

}
