/*
 * Lets the user pick the meeting's place in three ways: from a history list, from a text search,
 * or from a separate location picker started for a result. Each change to the search text starts a
 * Google Maps place query and a Foursquare place query at the same time, and first cancels each
 * provider's query from the previous keystroke. The results of both are merged into one list,
 * sorted by edit distance to the typed text, and shown only if the field still holds that text.
 * Tapping a list item stores it in MeetingManager and shows a name field. The finish button saves
 * that place, renamed if a name was entered, and closes the screen.
 */
package torsara.com.torsara.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.interfaces.wrappers.TAction2Params;
import torsara.com.torsara.common.utils.LevenshteinDistance;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.LocalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.serverapi.outer_api.FourSquareApiGetPlace;
import torsara.com.torsara.framework.serverapi.outer_api.GoogleMapsApiGetPlace;
import torsara.com.torsara.ui.activities.abs.SlideInActivity;
import torsara.com.torsara.ui.adapters.SearchPlaceListAdapter;

public class WhereActivity extends SlideInActivity {

    /**
     * Built lazily by initAdapter on the first history load or the first search result, then
     * reused, with loadPlaces and loadHistory swapping its contents.
     */
    SearchPlaceListAdapter searchPlaceListAdapter = null;
    private boolean isSearching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        // The adapter is still null here, so loadHistory first builds an empty adapter, attaches
        // it to the result list, then fills it with history.
        loadHistory();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is used; a cancelled picker leaves the meeting place unchanged
        // and this screen open.
        if(resultCode == RESULT_OK){
            Place clickedPlace = new Place();
            // The current time in milliseconds serves as the id of a place that came from the
            // picker.
            clickedPlace.setId(new Date().getTime());
            clickedPlace.setName(data.getStringExtra(SelectLocationDialogActivity.NAME_EXTRA));
            clickedPlace.setAddress(data.getStringExtra(SelectLocationDialogActivity.ADDR_EXTRA));
            // A missing latitude or longitude extra becomes 0.0.
            LatLng latLng = new LatLng(data.getDoubleExtra(SelectLocationDialogActivity.LAT_EXTRA, 0d),
                    data.getDoubleExtra(SelectLocationDialogActivity.LNG_EXTRA, 0d));
            clickedPlace.setLatLng(latLng);
            // This stores the place and finishes without the history save that the finish button
            // performs.
            MeetingManager.INSTANCE.setWhere(clickedPlace);
            finish();
        }
    }

    /**
     * The providers are created on the first non-empty search and then reused. Each future holds
     * that provider's latest in-flight request so the next keystroke can cancel it.
     */
    private GoogleMapsApiGetPlace googleMapsApiGetPlace;
    private FourSquareApiGetPlace fourSquareApiGetPlace;
    private Future currentGoogleMapsFuture;
    private Future currentFourSquareFuture;

    private void initUI() {
        final EditText searchText = (EditText) findViewById(R.id.search_text);
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(WhereActivity.this, "Decide Where", "Create meet", "Decide_Where_Text");
            }
        });
        final Button btnSearch = (Button) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(WhereActivity.this, "Decide Where", "Create meet", "Decide_Where_Meeting_point");
                // onActivityResult checks only the result code, not this request code.
                startActivityForResult(new Intent(WhereActivity.this, SelectLocationDialogActivity.class), 1234);
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // A hidden search button means a list item was picked and the name field is
                // showing. Typing again clears the custom name and restores the search button, so
                // a name only applies to the newly chosen place.
                if( findViewById(R.id.btn_search).getVisibility() == View.GONE){
                    ((EditText)findViewById(R.id.location_name)).setText("");
                    findViewById(R.id.add_location_name_layout).setVisibility(View.GONE);
                    findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
                }

                final String currentSearchText = s.toString();
                // Clearing the field shows the history list instead of searching.
                if(s.toString().isEmpty()){
                    loadHistory();
                }
                else{
                    final Handler handler = new Handler();
                    // Each provider callback calls this with the merged list shared by both
                    // searches and a flag that is true once every search for this keystroke has
                    // finished.
                    final TAction2Params<List<Place>, Boolean> displayResults = new TAction2Params<List<Place>, Boolean>() {
                        @Override
                        public void execute(final List<Place> results, final Boolean dontMindEmptyResult) {

                            if(results != null && !results.isEmpty()){
                                // Places with fewer edits to the typed text come first. For
                                // example, with "cafe" typed, "cafe" (distance 0) sorts before
                                // "cafes" (distance 1).
                                Collections.sort(results, new Comparator<Place>() {
                                    @Override
                                    public int compare(Place lhs, Place rhs) {
                                        return LevenshteinDistance.compute(currentSearchText, lhs.getName()) - LevenshteinDistance.compute(s.toString(), rhs.getName());
                                    }
                                });
                            }
                            // Search callbacks may arrive off the UI thread, so list updates are
                            // posted to it, with a copy the callbacks no longer change.
                            final List<Place> shown = new ArrayList<Place>(results);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Results are dropped if the field has since changed. An empty
                                    // list is shown only when all searches are done, so one
                                    // provider's early empty reply cannot wipe the list while the
                                    // other is still running, but a final empty result does clear
                                    // it.
                                    if( (dontMindEmptyResult || !shown.isEmpty())  && checkSearchField(currentSearchText) ){
                                        if(searchPlaceListAdapter == null){
                                            initAdapter(shown);
                                        }
                                        else{
                                            searchPlaceListAdapter.loadPlaces(shown);
                                        }
                                    }
                                }
                            });
                        }
                    };

                    // Each keystroke gets a fresh list and counter, so callbacks from a cancelled
                    // request can only touch the state of their own keystroke.
                    final ArrayList<Place> places = new ArrayList<Place>();
                    // counts the place searches still running
                    final int[] procCounter = {0};

                    // The counter is raised before each request starts. With two requests, the
                    // first callback leaves 1 (flag false) and the second leaves 0 (flag true).
                    procCounter[0]++;
                    if(googleMapsApiGetPlace == null){
                        googleMapsApiGetPlace = new GoogleMapsApiGetPlace(WhereActivity.this);
                    }
                    else{
                        // Cancels the previous keystroke's Google Maps request, interrupting it if
                        // it is running.
                        if(currentGoogleMapsFuture != null){
                            currentGoogleMapsFuture.cancel(true);
                            currentGoogleMapsFuture = null;
                        }
                    }
                    // On success the results are added. The error callback only lowers the
                    // counter, so a failed provider still counts toward completion and the other
                    // provider's results get shown.
                    currentGoogleMapsFuture = googleMapsApiGetPlace.getByTextStopable(searchText.getText().toString(), new TAction<List<Place>>() {
                        @Override
                        public void execute(List<Place> gmResults) {
                            procCounter[0]--;
                            places.addAll(gmResults);
                            displayResults.execute(places, procCounter[0] <= 0);
                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(String param) {
                            procCounter[0]--;
                            displayResults.execute(places, procCounter[0] <= 0);
                        }
                    });

                    procCounter[0]++;
                    if(fourSquareApiGetPlace == null){
                        fourSquareApiGetPlace = new FourSquareApiGetPlace(WhereActivity.this);
                    }
                    else{
                        // Same cancellation for the Foursquare request as for the Google Maps one
                        // above.
                        if(currentFourSquareFuture != null){
                            currentFourSquareFuture.cancel(true);
                            currentFourSquareFuture = null;
                        }
                    }
                    currentFourSquareFuture = fourSquareApiGetPlace.requestStopable(searchText.getText().toString(), new TAction<List<Place>>() {
                        @Override
                        public void execute(List<Place> fsREsults) {
                            procCounter[0]--;
                            places.addAll(fsREsults);
                            displayResults.execute(places, procCounter[0] <= 0);
                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(String param) {
                            procCounter[0]--;
                            displayResults.execute(places, procCounter[0] <= 0);
                        }
                    });
                }
            }
        });
        findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which reloads the history list.
                searchText.setText("");
            }
        });
        findViewById(R.id.finish_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LocalyticsManager.send(LocalyticsManager.CREATE_MEETING_FUNNEL_5);
                GoogleAnalyticsManager.send(WhereActivity.this, "Decide Where", "Create meet", "Decide_Where_DONE");
                // Done does nothing unless a list item is currently selected in the adapter; a
                // place set only through the picker has already finished the screen.
                if (searchPlaceListAdapter != null && searchPlaceListAdapter.getCurrentSelected() != null) {
                    MeetingManager.INSTANCE.setWhere(searchPlaceListAdapter.getCurrentSelected());
                    // A non-empty name field overrides the selected place's name.
                    if(!((EditText)findViewById(R.id.location_name)).getText().toString().isEmpty()){
                        MeetingManager.INSTANCE.getWhere().setName(((EditText)findViewById(R.id.location_name)).getText().toString());
                    }

                    if(MeetingManager.INSTANCE.getWhere() != null){
                        // The history flag is set before save so that it is persisted together
                        // with the place.
                        MeetingManager.INSTANCE.getWhere().setIsCachedToHistory(true);
                        MeetingManager.INSTANCE.getWhere().save();
                    }
                    finish();
                }
            }
        });
    }
    /**
     * A null list is treated as empty. The item callback stores the tapped place in MeetingManager
     * right away, before Done, and swaps the search button for the name field.
     */
    final void initAdapter(final List<Place> results) {
        List<Place> places = results == null ? new ArrayList<Place>() : results;
        searchPlaceListAdapter = new SearchPlaceListAdapter(WhereActivity.this, places, new TAction<Place>() {
            @Override
            public void execute(Place place) {
                MeetingManager.INSTANCE.setWhere(place);
                findViewById(R.id.add_location_name_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_search).setVisibility(View.GONE);
            }
        });
        ListView listview = (ListView) findViewById(R.id.result_list);
        listview.setAdapter(searchPlaceListAdapter);
    }
    /**
     * True only when the text is non-null, the field exists and it still holds exactly that text.
     * For example, results for "caf" arriving after "cafe" was typed give false and are ignored.
     */
    final boolean checkSearchField(String currentSearchText) {
        return currentSearchText != null && findViewById(R.id.search_text) != null
                && currentSearchText.equals(((EditText) findViewById(R.id.search_text)).getText().toString());
    }

    @Override
    public String getTopTitle() {
        return null;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_where;
    }

    private void loadHistory(){
        // The adapter is created first because the history load is delegated to it.
        if(searchPlaceListAdapter == null){
            initAdapter(null);
        }
        searchPlaceListAdapter.loadHistory();
    }

    @Override public void onBackPressed() {
        // Back does not reset MeetingManager here, so a place already set by tapping an item stays
        // set.
        super.onBackPressed();
        GoogleAnalyticsManager.send(this, "Decide Where", "Create meet", "Decide_Where_Cancel");
    }


}
