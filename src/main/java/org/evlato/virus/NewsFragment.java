/*
 * Shows four event lists (news, flights, transportation and cities) in one screen, one
 * RecyclerView each, and uses four tab-like buttons to pick which list is visible. newInstance
 * puts the four lists into public fields before any view exists. onCreateView then hands each list
 * to its own NewsRecyclerViewAdapter and wires the buttons. Each button writes a tab code from 1
 * to 4 into `selected` and calls changeItems. changeItems hides every list, greys every button,
 * then reveals and highlights the chosen one and sets the caption above it. For the cities tab the
 * caption also carries a date taken from the first cities item.
 */
package org.evlato.virus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;

import org.evlato.virus.models.EventItem;
import org.evlato.virus.utils.ConfigHelper;

public class NewsFragment extends Fragment {

    // Add list of news-items
    public ArrayList<EventItem> items;
    /**
     * These lists are assigned only by newInstance and read in onCreateView, so they must be set
     * before the view is created. A null list gives an empty RecyclerView, because the adapter
     * counts a null dataset as zero items.
     */
    public ArrayList<EventItem> flights;
    public ArrayList<EventItem> transportation;
    public ArrayList<EventItem> cities_patients;

    /**
     * Each list gets its own RecyclerView, adapter and layout manager; switching tabs toggles
     * visibility between the four views rather than swapping data in one.
     */
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView flightsRecyclerView;
    private RecyclerView.Adapter flightsMAdapter;
    private RecyclerView.LayoutManager flightsLayoutManager;

    private RecyclerView transRecyclerView;
    private RecyclerView.Adapter transMAdapter;
    private RecyclerView.LayoutManager transLayoutManager;

    private RecyclerView countriesRecyclerView;
    private RecyclerView.Adapter countriesMAdapter;
    private RecyclerView.LayoutManager countriesLayoutManager;

    TextView fragment_desc;
    TextView news_button;
    TextView flights_button;
    TextView transportation_button;
    TextView countries_button;

    /**
     * Tab code: 1 is news, 2 flights, 3 transportation and 4 cities. changeItems treats any other
     * value like 1.
     */
    int selected;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not resolved against the
        // container.
        View v = getLayoutInflater().inflate(R.layout.news_fragment, null);

        // Starts on the news tab; because the news handler returns early while this is 1, a first
        // tap on news does nothing.
        selected = 1;

        // Setup recycler view with news items
        recyclerView = v.findViewById(R.id.news_recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps this same list reference, so the list contents at bind time are what
        // gets drawn.
        mAdapter = new NewsRecyclerViewAdapter(items);
        recyclerView.setAdapter(mAdapter);

        // Setup Flights recycler view
        flightsRecyclerView = v.findViewById(R.id.flights_recycler_view);
        flightsRecyclerView.setHasFixedSize(true);
        flightsLayoutManager = new LinearLayoutManager(getContext());
        flightsRecyclerView.setLayoutManager(flightsLayoutManager);
        flightsMAdapter = new NewsRecyclerViewAdapter(flights);
        flightsRecyclerView.setAdapter(flightsMAdapter);

        // Setup trans recycler view
        transRecyclerView = v.findViewById(R.id.transportation_recycler_view);
        transRecyclerView.setHasFixedSize(true);
        transLayoutManager = new LinearLayoutManager(getContext());
        transRecyclerView.setLayoutManager(transLayoutManager);
        transMAdapter = new NewsRecyclerViewAdapter(transportation);
        transRecyclerView.setAdapter(transMAdapter);

        // Setup countries recycler view
        countriesRecyclerView = v.findViewById(R.id.countries_recycler_view);
        countriesRecyclerView.setHasFixedSize(true);
        countriesLayoutManager = new LinearLayoutManager(getContext());
        countriesRecyclerView.setLayoutManager(countriesLayoutManager);
        countriesMAdapter = new NewsRecyclerViewAdapter(cities_patients);
        countriesRecyclerView.setAdapter(countriesMAdapter);

        fragment_desc = v.findViewById(R.id.fragment_desc);
        news_button = v.findViewById(R.id.news_button);
        flights_button = v.findViewById(R.id.flights_button);
        transportation_button = v.findViewById(R.id.transportation_button);
        countries_button = v.findViewById(R.id.countries_button);

        // Each handler ignores a tap on the tab that is already selected, so changeItems only runs
        // on a real change of tab.
        news_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected == 1) {
                    return;
                }
                selected = 1;
                changeItems();
            }
        });

        flights_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected == 2) {
                    return;
                }
                selected = 2;
                changeItems();
            }
        });

        transportation_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected == 3) {
                    return;
                }
                selected = 3;
                changeItems();
            }
        });

        countries_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected == 4) {
                    return;
                }
                selected = 4;
                changeItems();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
        ((MainActivity) getActivity()).showLoader(false);
    }

    /**
     * Resets all four lists to INVISIBLE and all four buttons to grey first, so exactly one list
     * and one button end up highlighted no matter which tab was active before.
     */
    public void changeItems() {
        recyclerView.setVisibility(View.INVISIBLE);
        flightsRecyclerView.setVisibility(View.INVISIBLE);
        transRecyclerView.setVisibility(View.INVISIBLE);
        countriesRecyclerView.setVisibility(View.INVISIBLE);
        // The caption is shown for every tab except news, where the default branch hides it again.
        fragment_desc.setVisibility(View.VISIBLE);

        news_button.setTextColor(getResources().getColor(R.color.gray_text));
        news_button.setBackgroundColor(getResources().getColor(R.color.gray_background));

        flights_button.setTextColor(getResources().getColor(R.color.gray_text));
        flights_button.setBackgroundColor(getResources().getColor(R.color.gray_background));

        transportation_button.setTextColor(getResources().getColor(R.color.gray_text));
        transportation_button.setBackgroundColor(getResources().getColor(R.color.gray_background));

        countries_button.setTextColor(getResources().getColor(R.color.gray_text));
        countries_button.setBackgroundColor(getResources().getColor(R.color.gray_background));

        // Example: selected 3 shows transRecyclerView with the transportation caption, while 1 or
        // any unknown value falls to default and shows the news list.
        switch (selected) {
            case 4:
                countriesRecyclerView.setVisibility(View.VISIBLE);
                countries_button.setTextColor(getResources().getColor(R.color.white));
                countries_button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                // Adds the first cities item's date to the caption when there is one.
                fragment_desc.setText(getCitiesDescription());
                break;
            case 3:
                transRecyclerView.setVisibility(View.VISIBLE);
                transportation_button.setTextColor(getResources().getColor(R.color.white));
                transportation_button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                fragment_desc.setText(R.string.trans_desc);
                break;
            case 2:
                flightsRecyclerView.setVisibility(View.VISIBLE);
                flights_button.setTextColor(getResources().getColor(R.color.white));
                flights_button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                fragment_desc.setText(R.string.flights_desc);
                break;
            default:
                recyclerView.setVisibility(View.VISIBLE);
                news_button.setTextColor(getResources().getColor(R.color.white));
                news_button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                // GONE rather than INVISIBLE, so the hidden caption takes no space in the layout.
                fragment_desc.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns the cities caption followed by the start date of the first cities item. `startDate`
     * is in seconds; multiplying by 1000L gives milliseconds in long arithmetic, e.g. 1584000000
     * becomes 1584000000000. With no cities item the caption stands alone.
     */
    public String getCitiesDescription() {
        String desc = getResources().getString(R.string.cities_desc);
        // A null or empty list returns the bare caption and avoids get(0) on nothing.
        if (this.cities_patients == null || this.cities_patients.isEmpty()) return desc;
        EventItem firstCity = this.cities_patients.get(0);
        Date date = new Date(firstCity.startDate * 1000L);
        // Passes null as the second date, the same way the adapter does for items whose endDate is
        // not positive.
        ConfigHelper cg = new ConfigHelper();
        String cDate = cg.dateToString(date, null);
        return desc + " " + cDate;
    }

    /**
     * Static factory that sets the four lists directly on the new fragment's fields; the last
     * parameter fills cities_patients.
     */
    public static NewsFragment newInstance(ArrayList<EventItem> items, ArrayList<EventItem> flights, ArrayList<EventItem> trans, ArrayList<EventItem> countries) {
        NewsFragment myFragment = new NewsFragment();
        myFragment.items = items;
        myFragment.flights = flights;
        myFragment.transportation = trans;
        myFragment.cities_patients = countries;
        return myFragment;
    }
}
