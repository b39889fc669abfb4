/*
 * Inspects incoming SMS messages. From any message that contains flow in any letter case it
 * broadcasts the first standalone four-digit code, and it broadcasts the body of every message as
 * generic text. Both broadcasts are limited to this app's package.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.zalrebex.zangi.core.common.AppConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            Bundle bundle = intent.getExtras();           //---get the SMS message passed in---
            SmsMessage[] msgs = null;
            if (bundle != null) {
                //---retrieve the SMS message received---
                try {
                    // Each PDU is parsed and handled on its own, so a multipart SMS is matched and
                    // forwarded part by part. An exception, such as a missing pdus extra, ends the
                    // loop for all remaining parts.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        msgs[i].getOriginatingAddress();
                        String text = msgs[i].getMessageBody();
                        if (text != null && text.toLowerCase().contains("flow")) {
                            // Take the first standalone 4-digit number as the PIN code
                            Pattern pattern = Pattern.compile("\\b\\d{4}\\b");
                            Matcher matcher = pattern.matcher(text);
                            if (matcher.find()) {
                                // Word boundaries reject longer digit runs and digits joined to
                                // letters. In "flow code 12345 or 6789" the match is 6789, and
                                // "a1234" never matches. The substring equals the four matched
                                // digits.
                                String PIN_CODE = text.substring(matcher.start(), matcher.start() + 4);
                                Intent pin_intent = new Intent("com.x2one.flow.pin_from_sms_receiver");
                                pin_intent.setPackage(context.getPackageName());
                                pin_intent.putExtra(AppConstants.pinCodeFromSmsAction, PIN_CODE);
                                context.sendBroadcast(pin_intent);
                            }
                        }
                        // Sent whether or not a code was found, so messages with a code also reach
                        // the generic listener.
                        if (text != null) {
                            Intent intent1 = new Intent("com.x2one.flow.generic_sms_receiver");
                            intent1.setPackage(context.getPackageName());
                            intent1.putExtra("com.x2one.flow.generic_sms_text", text);
                            context.sendBroadcast(intent1);
                        }
                    }
                } catch (Exception e) {

                }

            }
        }
    }
}
