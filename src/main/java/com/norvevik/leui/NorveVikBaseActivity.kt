/*
 * Sets the content once, in onCreate after super.onCreate, from getContentView; a subclass that
 * returns null gets no content and must set its own.
 */
package com.norvevik.leui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * The app's base screen: the view that a subclass builds in getContentView becomes its content.
 */
open class NorveVikBaseActivity : AppCompatActivity() {

    open fun getContentView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getContentView()?.let { setContentView(it) }
    }
}
