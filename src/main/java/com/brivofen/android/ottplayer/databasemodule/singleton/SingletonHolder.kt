/*
 * Lazily builds one instance of T from the first argument passed, using double-checked locking.
 */
package com.brivofen.android.ottplayer.databasemodule.singleton

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    @Volatile private var instance: T? = null
    private var creator: ((A) -> T)? = creator

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            var current = instance
            if (current == null) {
                current = creator!!(arg)
                instance = current
                // Dropping the creator after the first build releases whatever it captured; later
                // arguments are ignored.
                creator = null
            }
            current!!
        }
    }
}
