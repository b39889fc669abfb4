/*
 * Lists the app languages as single-choice items, with the current language checked, and switches
 * the app to the one picked. The two string arrays are paired by index, so a tapped position
 * selects the code at the same index. changeLanguage stores the code and a language-changed flag,
 * reapplies the language to the application's resources and restarts the home screen in a new
 * task.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.HomeActivity;
import com.x2one.flow.R;

import java.util.Arrays;

/**
 * The app language. A pick stores the code under AppConstants.languageCodeKey, applies it to the
 * app's resources and restarts the home screen, which (through isLanguageChangeKey) opens this
 * screen again.
 */
public class LanguageSettingsFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // language_cod and language_names must have the same order and length. A names array
        // longer than the codes array makes codes[position] throw.
        final String[] codes = getResources().getStringArray(R.array.language_cod);
        String[] names = getResources().getStringArray(R.array.language_names);
        ListView listView = new ListView(inflater.getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, names));
        // A stored code that is not in the list leaves nothing checked.
        int current = Arrays.asList(codes).indexOf(getLanguageCode());
        if (current >= 0) {
            listView.setItemChecked(current, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeLanguage(codes[position]);
            }
        });
        return listView;
    }

    private void changeLanguage(String code) {
        Activity activity = getActivity();
        // Picking the current language, or a tap that arrives after the fragment is detached, does
        // nothing.
        if (activity == null || code.equals(getLanguageCode())) {
            return;
        }
        getConfigurationService().putString(AppConstants.languageCodeKey, code, true);
        getConfigurationService().putBoolean(AppConstants.isLanguageChangeKey, true, true);
        // The resources are updated before the restart, so the new home screen is built with the
        // new language.
        ZangiApplication.applyStoredLanguage(activity.getApplicationContext().getResources());
        Intent intent = new Intent(activity, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing task's activities, this one included, so
        // no screen with the old language stays in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
