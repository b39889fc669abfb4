package com.zalrebex.zangi.screens

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.FrameLayout
import com.x2one.flow.R
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen

/**
 * Hosts one contact-info screen; the intent extras (selected contact ext id, current
 * conversation) become the screen's arguments.
 */
class BaseFragmentActivitySingle : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = R.id.single_fragment_container
        setContentView(container)
        if (savedInstanceState == null) {
            val screen = ContactInfoScreen()
            screen.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(R.id.single_fragment_container, screen).commit()
        }
    }
}
