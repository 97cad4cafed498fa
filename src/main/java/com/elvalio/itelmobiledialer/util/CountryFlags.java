package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.phonebook.Country;
import com.ivoipe.tikki.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's country table (phonebook.Country) as parallel arrays: names, calling codes without the
 * "+", and flag drawables, named as the rate screens name them; a country without one gets a
 * drawable that shows nothing.
 */
public class CountryFlags {

    public static final String[] countryNames;
    public static final String[] countryCodes;
    public static final int[] flagResources;

    static {
        // The arrays are filled once, when the class loads, in Country.getAll() order, so one
        // index is valid in all three arrays.
        ArrayList<Country> countries = Country.getAll();
        countryNames = new String[countries.size()];
        countryCodes = new String[countries.size()];
        flagResources = new int[countries.size()];
        for (int i = 0; i < countries.size(); i++) {
            countryNames[i] = countries.get(i).getCountryName();
            countryCodes[i] = countries.get(i).getPrefix();
            String flagName = countries.get(i).getFlag_name();
            // A country without a flag name is looked up by its display name instead, e.g. "United
            // States" becomes flag_united_states.
            flagResources[i] = flagResource(flagName != null ? flagName : countryNames[i]);
        }
    }

    /** The drawable "flag_" + the name's words, lower case, joined by "_"; a transparent one when absent. */
    private static int flagResource(String name) {
        try {
            // Reflection on the generated R.drawable finds the field by name, and a missing field
            // throws. Locale.US keeps the lower-casing independent of the device language.
            return R.drawable.class.getField("flag_" + name.trim().toLowerCase(Locale.US).replace(' ', '_')).getInt(null);
        } catch (Exception e) {
            return android.R.color.transparent;
        }
    }

    /** The index of the country with this name, or -1. */
    public static int indexOfCountryName(String name) {
        for (int i = 0; i < countryNames.length; i++) {
            // equalsIgnoreCase(null) is false, so a null name gives -1.
            if (countryNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first country with this calling code, or -1. */
    public static int getFlagIndex(String countryCode) {
        for (int i = 0; i < countryCodes.length; i++) {
            // A code shared by several countries, such as "1", resolves to the first one in the
            // table.
            if (countryCodes[i].equals(countryCode)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the country of a two-letter ISO code (as the SIM gives it), or -1. */
    public static int getIndexByIso(String iso) {
        if (iso == null || iso.length() == 0) {
            return -1;
        }
        String region = iso.toUpperCase(Locale.US);
        // The English display name must match the table's spelling. Failing that, the calling code
        // is tried, e.g. "bd" gives "Bangladesh", otherwise "880".
        int index = indexOfCountryName(new Locale("", region).getDisplayCountry(Locale.ENGLISH));
        if (index == -1) {
            // libphonenumber gives 0 for an unknown region, and "0" is looked up like any other
            // code.
            index = getFlagIndex(String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region)));
        }
        return index;
    }

    /** The flag drawable of the country of a two-letter ISO code; a transparent one when unknown. */
    public static int getFlagResource(String iso) {
        int index = getIndexByIso(iso);
        return index == -1 ? android.R.color.transparent : flagResources[index];
    }
}
