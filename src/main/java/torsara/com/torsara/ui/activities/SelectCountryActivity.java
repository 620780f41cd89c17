/*
 * Builds the country list once in onCreate from libphonenumber's supported regions, sorts it by
 * display name, and shows each entry through Country.toString. The tap handler reads that same
 * list by position, so the list and the adapter must stay in the same order.
 */
package torsara.com.torsara.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import torsara.com.torsara.R;

/**
 * Lists the countries libphonenumber knows, by name with their calling code. A tap returns
 * RESULT_OK with the extras "country_name" and "country_code" (digits only, e.g. "972").
 */
public class SelectCountryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);

        final List<Country> countries = new ArrayList<>();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            // A Locale with an empty language and only the region gives the country's name in the
            // device's default language, so both the labels and the sort follow the user's
            // language.
            countries.add(new Country(new Locale("", region).getDisplayCountry(),
                    phoneNumberUtil.getCountryCodeForRegion(region)));
        }
        // Sorts case-insensitively by name only. Regions that share a calling code, such as US and
        // CA with +1, each keep their own row.
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country lhs, Country rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });

        ListView listView = (ListView) findViewById(R.id.country_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the sorted list directly, because the adapter wraps that same
                // list with no header rows.
                Country country = countries.get(position);
                Intent data = new Intent();
                data.putExtra("country_name", country.name);
                // Digits only, without the '+' that the row label shows.
                data.putExtra("country_code", String.valueOf(country.code));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private static class Country {
        final String name;
        final int code;

        Country(String name, int code) {
            this.name = name;
            this.code = code;
        }

        @Override
        public String toString() {
            // Row label, e.g. a name followed by " +972".
            return name + " +" + code;
        }
    }
}
