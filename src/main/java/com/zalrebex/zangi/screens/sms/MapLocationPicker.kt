/*
 * Shows two coordinate fields and a send button, built in code and prefilled with the newest
 * last-known fix among enabled providers. While open, the activity is registered with
 * ConversationManager through a weak reference that onDestroy clears. Sending checks both values
 * and their ranges, passes them to ConversationManager.updateMapLocation and closes.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.screens.ConversationManager
import com.x2one.flow.R
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Picks the location to send in the open conversation: latitude and longitude, filled in with the
 * device's last known location when there is one. Sending hands them to the conversation.
 */
class MapLocationPicker : AppCompatActivity() {

    private lateinit var latitude: EditText
    private lateinit var longitude: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A weak reference, so the manager's hold does not keep a closed activity in memory.
        ConversationManager.setMapPickerRef(WeakReference(this))
        setTitle(R.string.location_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val padding = ViewUtils.dpToPx(16)
        root.setPadding(padding, padding, padding, padding)
        latitude = coordinateField(R.string.latitude)
        longitude = coordinateField(R.string.longitude)
        root.addView(latitude)
        root.addView(longitude)
        val send = Button(this)
        send.setText(R.string.send_location)
        send.setOnClickListener { sendLocation() }
        root.addView(send)
        setContentView(root)
        lastKnownLocation()?.let {
            latitude.setText(String.format(Locale.US, "%.6f", it.latitude))
            longitude.setText(String.format(Locale.US, "%.6f", it.longitude))
        }
    }

    private fun coordinateField(hint: Int): EditText {
        val field = EditText(this)
        field.setHint(hint)
        // The signed flag allows the minus sign of southern and western coordinates.
        field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        return field
    }

    /** The newest fix any provider has, if location may be read. */
    private fun lastKnownLocation(): Location? {
        val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            // Only enabled providers are asked; those with no fix are dropped, and the fix with
            // the largest time wins. No providers gives null.
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    private fun sendLocation() {
        val lat = latitude.text.toString().toDoubleOrNull()
        val lon = longitude.text.toString().toDoubleOrNull()
        // Bounds are inclusive, so 90 and -180 pass. A value like 90.5, or text that isn't a
        // number, shows the toast and keeps the screen open.
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            Toast.makeText(this, R.string.invalid_location, Toast.LENGTH_SHORT).show()
            return
        }
        ConversationManager.updateMapLocation(lat, lon)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Clears the reference only if it still points here, so a newer picker stays registered.
        if (ConversationManager.getMapPickerRef()?.get() === this) ConversationManager.setMapPickerRef(null)
        super.onDestroy()
    }
}
