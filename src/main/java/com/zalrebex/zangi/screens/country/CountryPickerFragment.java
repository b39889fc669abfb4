/*
 * Each time its view is created, looks up every ISO country code in common storage and keeps those
 * found. It sorts them by name, ignoring case, and shows each as "Name (+code)". The countries
 * list and the rows share one order, so a tapped position maps straight to its country. A pick is
 * stored in the configuration service, set as the activity's result, and the activity finishes.
 */
package com.zalrebex.zangi.screens.country;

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
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the countries the app knows (by name with their dialling code). A pick is stored as the
 * active country ("ACTIVE_COUNTRY_ISO") and returned to the caller as RESULT_OK with the country
 * under "com.x2one.flow.active_country_new".
 */
public class CountryPickerFragment extends BaseScreenFragment {

    /**
     * Rebuilt in onCreateView; the row positions index into it.
     */
    private final List<Country> countries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        // Cleared first so a recreated view does not list each country twice.
        countries.clear();
        for (String iso : Locale.getISOCountries()) {
            Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(iso);
            // ISO codes that storage does not know are left out.
            if (country != null) {
                countries.add(country);
            }
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                // String.valueOf turns a null name into "null", so the comparison does not throw.
                // Ignoring case puts "albania" before "Brazil".
                return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
            }
        });
        List<String> rows = new ArrayList<>();
        for (Country country : countries) {
            // A country named France with code 33 shows as "France (+33)".
            rows.add(country.getName() + " (+" + country.getCode() + ")");
        }
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid because the rows were built from countries in the same order.
                onCountryPicked(countries.get(position));
            }
        });
        return listView;
    }

    private void onCountryPicked(Country country) {
        Activity activity = getActivity();
        // A pick on a detached fragment is ignored.
        if (activity == null) {
            return;
        }
        // Written before the result is set, so the stored country is already saved when the caller
        // gets the result.
        getConfigurationService().putString("ACTIVE_COUNTRY_ISO", country.getIso(), true);
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("com.x2one.flow.active_country_new", country));
        activity.finish();
    }
}
