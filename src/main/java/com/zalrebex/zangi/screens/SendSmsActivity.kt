/*
 * Activity that builds its layout in code from intent extras: the recipient numbers and an
 * optional code that is appended to the invite text. The send button joins the numbers into one
 * smsto: uri and hands over the edited text as sms_body. The activity finishes after a send
 * attempt, whether or not an SMS app was found.
 */
package com.zalrebex.zangi.screens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.x2one.flow.R

/**
 * Sends the invitation (with its gift code) to the numbers picked for a gift: shows the recipients
 * and the message, and hands both to the phone's SMS app.
 */
class SendSmsActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the send button exists, so send() can always read it.
     */
    private lateinit var message: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list extra wins. Otherwise the comma string is split and empty pieces are dropped,
        // so "111,,222," gives [111, 222]. With neither extra the list is empty.
        val numbers = intent.getStringArrayListExtra("com.x2one.flow.PHONE_NUMBERS_ARRAY_LIST_INVITE")
                ?: ArrayList(intent.getStringExtra("com.x2one.flow.NUMBERS_LIST_INVITE")?.split(",")?.filter { it.isNotEmpty() } ?: emptyList())
        val giftCode = intent.getStringExtra("com.x2one.flow.GIFT_COUNT_INVITE")

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val pad = ViewUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        val recipients = TextView(this)
        recipients.text = TextUtils.join(", ", numbers)
        root.addView(recipients)
        message = EditText(this)
        val text = getString(R.string.invite_sms_text)
        // A null or empty code leaves the text as it is. Otherwise the code follows the text after
        // one space.
        message.setText(if (TextUtils.isEmpty(giftCode)) text else text + " " + giftCode)
        root.addView(message, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val send = Button(this)
        send.setText(R.string.send_invitation)
        send.gravity = Gravity.CENTER
        send.setOnClickListener { send(numbers) }
        root.addView(send)
        setContentView(root)
    }

    private fun send(numbers: List<String>) {
        // The numbers are joined by ";", so [111, 222] gives smsto:111;222.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)))
        // The text is read at tap time, so the user's edits are what gets sent.
        intent.putExtra("sms_body", message.text.toString())
        // With no app to handle the intent nothing is sent, but the activity still finishes.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
        finish()
    }
}
