package com.zalrebex.zangi.screens

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.x2one.flow.R

/**
 * Plain host of one screen: shows the fragment whose class name its intent carries under
 * [FRAGMENT_CLASS_EXTRA], with the intent's extras as the fragment's arguments, below a toolbar
 * (R.id.toolbar) in the container R.id.main_layout_general. A screen that sets its own toolbar
 * as the action bar hides the host's.
 */
open class BaseFragmentActivity : AppCompatActivity() {

    private var hostToolbar: Toolbar? = null

    /** The screen to show; by default the one the intent names. */
    protected open fun screenClassName(): String? = intent?.getStringExtra(FRAGMENT_CLASS_EXTRA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_host_activity)
        hostToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(hostToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            val name = screenClassName()
            if (name == null) {
                finish()
                return
            }
            val fragment = Fragment.instantiate(this, name, intent?.extras)
            if (fragment is BaseScreenFragment && fragment.getNameResourceId() != 0) {
                title = getString(fragment.getNameResourceId())
            }
            supportFragmentManager.beginTransaction()
                    .replace(R.id.main_layout_general, fragment, name)
                    .commit()
        }
    }

    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        hostToolbar?.visibility = if (toolbar === hostToolbar) View.VISIBLE else View.GONE
    }

    /** Back goes to the screen shown, which closes itself unless it has a step of its own to undo. */
    override fun onBackPressed() {
        val screen = supportFragmentManager.findFragmentById(R.id.main_layout_general)
        if (screen is BaseScreenFragment) {
            screen.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    /** Up arrow that no screen handled. */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        const val FRAGMENT_CLASS_EXTRA = "com.x2one.flow.FRAGMENT_CLASS"
    }
}
