/*
 * Hosts the categories browse screen: on creation it inflates the container layout and places a
 * CategoriesBrowseFragment in it, and it turns the Menu, Info and yellow remote keys into a close
 * action.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.os.Bundle
import android.view.KeyEvent

import androidx.fragment.app.Fragment

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity

class CategoriesActivity : LeanbackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        replaceFragment(CategoriesBrowseFragment())
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return if (event != null) {
            when (event.keyCode) {
                // Both the down and up events of these keys are consumed, so the fragment never
                // receives them; the activity finishes only on release, so one press closes it
                // once.
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_PROG_YELLOW -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        finish()
                    }
                    true
                }
                else -> super.dispatchKeyEvent(event)
            }
        } else false
    }

    private fun replaceFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.categories_activity_container, fragment)
        transaction.commit()
    }
}
