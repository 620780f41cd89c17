/*
 * Shows a searchable list of places from which one can be picked. places is the full source and
 * filteredList holds the rows shown. filter replaces the rows with places that match, loadHistory
 * with places stored with isCachedToHistory, and loadPlaces with a copy of a new source, while
 * addNewPlace puts one place on top. Clicking a row cuts the rows to that place alone, stores it
 * as currentSelected, calls placeSelectedAction and redraws it highlighted.
 */
package torsara.com.torsara.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.interfaces.Filtarable;
import torsara.com.torsara.framework.models.Place;

public class SearchPlaceListAdapter extends BaseAdapter implements Filtarable {
    private Context context;
    private List<Place> places;
    private TAction<Place> placeSelectedAction;
    private List<Place> filteredList;
    /**
     * Cleared only by loadPlaces; filter keeps it, so a selected place that still matches stays
     * highlighted.
     */
    private Place currentSelected;

    public Place getCurrentSelected() {
        return currentSelected;
    }

    public SearchPlaceListAdapter(Context context, List<Place> places, TAction<Place> placeSelectedAction) {
        this.context = context;
        this.places = places;
        this.placeSelectedAction = placeSelectedAction;
        filteredList = new ArrayList<Place>();
        // places must be non-null here, as the loop iterates it.
        for (Place place : places)
            filteredList.add(place);
    }

    @Override
    public boolean filter(String text) {
        filteredList = new ArrayList<Place>();
        for (Place place : places) {
            if (place.filter(text))
                filteredList.add(place);
        }
        notifyDataSetChanged();
        // Returns false in every case; the result carries no match information.
        return false;
    }

    public void addNewPlace(Place place) {
        // Added to the visible rows only, not to places, so the next filter drops it unless places
        // also holds it.
        filteredList.add(0, place);
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public void loadHistory() {
        // Cast through the raw List to reach List<Place>; the unchecked warning is suppressed
        // above.
        List<Place> historyPlaces = (List<Place>) (List) ORM.getAllByField(Place.class, "isCachedToHistory", true);
        // A null result from the ORM is shown as an empty history.
        if (historyPlaces != null) {
            filteredList = new ArrayList<Place>(historyPlaces);
        } else {
            filteredList = new ArrayList<Place>();
        }

        notifyDataSetChanged();
    }

    public void loadPlaces(List<Place> places) {
        this.places = places;
        // The visible list is a copy, as in the constructor, so a selection's clear leaves places
        // whole.
        filteredList = new ArrayList<Place>(places);
        currentSelected = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredList != null ? filteredList.size() : 0;
    }

    @Override
    public Place getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_where_list, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.name = (TextView) convertView.findViewById(R.id.place_name);
            viewHolder.address = (TextView) convertView.findViewById(R.id.place_address);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        final Place currentItem = getItem(position);

        // Only rows other than the current selection get a select listener; the selected row's
        // view drops the one it may have kept from the row it showed before.
        if (currentSelected == null || currentSelected != null && !currentItem.equals(currentSelected)) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentSelected = currentItem;
                    // The visible list is cleared in place; places is another list.
                    filteredList.clear();
                    filteredList.add(currentSelected);

                    // Извиква callBack-а който е зададен като параметър към конструктора
                    if (placeSelectedAction != null) {
                        placeSelectedAction.execute(currentItem);
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            convertView.setOnClickListener(null);
        }

        viewHolder.name.setText(currentItem.getName());
        viewHolder.address.setText(currentItem.getAddress());

        // Both branches set colours on every bind, so a recycled view never keeps the previous
        // row's highlight: the selected place shows white text on seagull and all others the
        // reverse.
        if (currentSelected != null && currentItem.equals(currentSelected)) {
            convertView.setBackgroundColor(TorsaraApplication.getContext().getResources().getColor(R.color.seagull));
            viewHolder.name.setTextColor(TorsaraApplication.getContext().getResources().getColor(R.color.white));
            viewHolder.address.setTextColor(TorsaraApplication.getContext().getResources().getColor(R.color.white));
        } else {
            convertView.setBackgroundColor(TorsaraApplication.getContext().getResources().getColor(R.color.white));
            viewHolder.name.setTextColor(TorsaraApplication.getContext().getResources().getColor(R.color.seagull));
            viewHolder.address.setTextColor(TorsaraApplication.getContext().getResources().getColor(R.color.seagull));
        }

        return convertView;
    }

    /**
     * Caches the row's two TextViews so each bind skips findViewById.
     */
    public static class ViewHolderItem {
        TextView name;
        TextView address;
    }
}
