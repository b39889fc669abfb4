/*
 * Builds the call-forwarding page in code: a switch, a phone-number field and a save button in a
 * padded vertical column, each filled from the configuration store. The switch writes the enabled
 * flag on every change but will not turn on while the field is blank. Save writes the trimmed
 * number, and if the number is empty it turns the switch off, which stores false through the
 * switch's listener.
 */
package com.zalrebex.zangi.screens.settings.forwarding;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.x2one.flow.R;

/**
 * Call forwarding: the number calls are forwarded to and whether forwarding is on, kept in the
 * configuration store.
 */
public class CallForwardingFragment extends BaseScreenFragment {
    /**
     * The number is stored as a string. The flag is written as the string "true" or "false" and
     * read with getBoolean.
     */
    static final String FORWARDING_NUMBER_KEY = "com.x2one.flow.CALL_FORWARDING_NUMBER";
    static final String FORWARDING_ENABLED_KEY = "com.x2one.flow.CALL_FORWARDING_ENABLED";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.settings_page_left_margin);
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final EditText numberField = new EditText(inflater.getContext());
        numberField.setId(R.id.call_forwarding_number);
        numberField.setInputType(InputType.TYPE_CLASS_PHONE);
        numberField.setHint(R.string.call_forwarding_number_hint);
        // An unset number shows an empty field.
        numberField.setText(getConfigurationService().getString(FORWARDING_NUMBER_KEY, ""));

        final SwitchCompat enabledSwitch = new SwitchCompat(inflater.getContext());
        enabledSwitch.setId(R.id.call_forwarding_switch);
        enabledSwitch.setText(R.string.my_free_Roamings);
        // The switch starts off when nothing is stored.
        enabledSwitch.setChecked(getConfigurationService().getBoolean(FORWARDING_ENABLED_KEY, false));
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Forwarding needs a number to forward to.
                if (isChecked && numberField.getText().toString().trim().isEmpty()) {
                    // Setting the switch back to false calls this listener again with isChecked
                    // false, which stores false. Then the number hint is shown as an alert.
                    buttonView.setChecked(false);
                    showAlertMessage(R.string.call_forwarding_number_hint);
                    return;
                }
                // The check uses the field's current text, not the saved number, so the switch can
                // turn on with a number that is typed but not yet saved.
                getConfigurationService().putString(FORWARDING_ENABLED_KEY, String.valueOf(isChecked));
            }
        });

        Button saveButton = new Button(inflater.getContext());
        saveButton.setId(R.id.call_forwarding_save);
        saveButton.setText(R.string.done_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed before saving, so "  555 " is stored as "555".
                String number = numberField.getText().toString().trim();
                getConfigurationService().putString(FORWARDING_NUMBER_KEY, number, true);
                // A blank number turns forwarding off. If the switch was already off, setChecked
                // fires no change and nothing more is written.
                if (number.isEmpty()) {
                    enabledSwitch.setChecked(false);
                }
                hideKeyboard(numberField);
            }
        });

        layout.addView(enabledSwitch);
        layout.addView(numberField);
        layout.addView(saveButton);
        return layout;
    }
}
