/*
 * Adapts a list of Country objects to rows showing a flag, the country name and a plan icon. The
 * constructor keeps a private copy of all items, and filter rebuilds the caller's own list from
 * that copy, so the owning fragment sees filtered rows through its own list reference. Each row's
 * flag drawable is looked up by a name built from the country's flag name or country name.
 */
package com.elvalio.itelmobiledialer.rate;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ivoipe.tikki.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryListAdapter extends BaseAdapter {
    public List<Country> displayedCountries;
    /**
     * Snapshot taken once; every filter call rebuilds from it, so items added to the list later
     * are dropped on the next filter.
     */
    private ArrayList<Country> allCountries;
    Context context;
    CountryViewHolder holder;

    public CountryListAdapter(List<Country> countries, Context context) {
        this.displayedCountries = countries;
        this.context = context;
        allCountries = new ArrayList<Country>();
        allCountries.addAll(displayedCountries);
    }


    @Override
    public int getCount() {
        return displayedCountries.size();
    }

    @Override
    public Object getItem(int pos) {
        return displayedCountries.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.activity_rate_list_item, null);
        }

        // A fresh holder is made on every call, so the view lookups run each time, even for
        // recycled rows.
        holder = new CountryViewHolder();
        holder.countryName = (TextView) view.findViewById(R.id.country_name);
        holder.flagImage = (ImageView) view.findViewById(R.id.country_flag);
        holder.planIcon = (ImageView) view.findViewById(R.id.plan_icon);

        Country country = displayedCountries.get(position);

        String name, flagName;
        if (country.getFlag_name() != null) {
            name = country.getFlag_name();
        } else {
            name = country.getCountryName();
        }
        // Words are joined with underscores after "flag_": "United States" gives
        // flag_united_states and "Chile" gives flag_chile; any name containing "special" uses
        // special_discount instead. Consecutive spaces leave empty parts, giving a double
        // underscore.
        String[] split = name.split(" ");
        flagName = "flag_";

        if (name.toLowerCase().contains("special")) {
            flagName = "special_discount";
        } else if (split.length < 2) {
            flagName += split[0].trim().toLowerCase(Locale.US);
        } else {
            for (int l = 0; l < split.length; l++) {
                if (l == split.length - 1) {
                    flagName += split[l].trim().toLowerCase(Locale.US);
                } else {
                    flagName += split[l].trim().toLowerCase(Locale.US) + "_";
                }
            }
        }

        // getIdentifier returns 0 when no drawable has that name.
        int resourceId = context.getResources().getIdentifier(flagName, "drawable", context.getPackageName());
        holder.flagImage.setImageResource(resourceId);
        holder.countryName.setText(country.getCountryName());
        // The name is lowercased first, so RateFragment.countryNames must hold lowercase names to
        // match.
        if (RateFragment.countryNames.contains(country.getCountryName().toLowerCase())) {
            holder.planIcon.setVisibility(View.VISIBLE);
        } else {
            holder.planIcon.setVisibility(View.GONE);
        }
        view.setTag(country);
        return view;
    }

    public void filter(String charText) {
        // Both sides are lowercased with the default locale, making the substring match
        // case-insensitive; empty text restores every item.
        charText = charText.toLowerCase(Locale.getDefault());
        displayedCountries.clear();
        if (charText.length() == 0) {
            displayedCountries.addAll(allCountries);
        } else {
            for (Country item : allCountries) {
                if (item.getCountryName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    displayedCountries.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    static class CountryViewHolder {
        TextView countryName;
        ImageView flagImage;
        ImageView planIcon;
    }
}
