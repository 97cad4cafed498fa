/*
 * Holds a fixed table of countries, each with a display name, a dialing prefix, a currency code,
 * an optional flag name and an offer flag, and looks up rows by prefix with a linear search.
 * getAll builds the table and stores it in the static allList, which all three lookup methods
 * read. The public constructor simply calls getAll, so a lookup needs getAll or that constructor
 * to have run first in the process. Each lookup compares whole strings and returns the first
 * matching row, so row order settles prefixes shared by several countries. addCountry appends a
 * similar but not identical set of rows to a caller's list and leaves allList alone.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Instance fields are written when a Country is serialized, but allList is static and is not. A
 * Country read back in a fresh process therefore finds allList null until getAll or the public
 * constructor runs, and its lookup methods then throw NullPointerException.
 */
public class Country implements Serializable {
	/**
	 * Display name, and the value that getCountryNameFromNumber and getCountryNamefromCode return
	 * for a matching row.
	 */
	private final String countryName;
	/**
	 * Dialing code digits with no leading "+", such as "44". Two lookups compare it by exact
	 * equality, so input like "044" or "44 " does not match there; only getCountryNamefromCode
	 * trims both sides first.
	 */
	private final String phoneNumberPrefix;
	/**
	 * Starts true only for rows built with the boolean constructor, which are the first four table
	 * rows. Every other row starts false and can only be switched on by setHasOffer.
	 */
	private boolean hasOffer;
	/**
	 * Three-letter currency code as written in the table. It is null on an object made by the
	 * public constructor, because that constructor never sets it.
	 */
	private String currancy;
	/**
	 * Null unless the flag-name constructor was used, which leaves most rows null. It is not a
	 * unique key: both Congo rows carry "congo".
	 */
	private String flag_name;

	/**
	 * Used only for rows whose offer flag is set at build time. flag_name stays null.
	 */
	private Country(String name, String currancy, String phoneNumberPrefix, boolean hasOffer) {
		countryName = name;
		this.phoneNumberPrefix = phoneNumberPrefix;
		this.hasOffer = hasOffer;
		this.currancy = currancy;
	}

	/**
	 * The constructor used for most rows: the offer flag is false and flag_name stays null.
	 */
	private Country(String name, String currancy, String phoneNumberPrefix) {
		countryName = name;
		this.phoneNumberPrefix = phoneNumberPrefix;
		this.hasOffer = false;
		this.currancy = currancy;
	}

	/**
	 * Used where the flag name differs from the display name, e.g. "Croatia(Hrvatska)" with flag
	 * "Croatia". The offer flag is false.
	 */
	private Country(String name, String currancy, String phoneNumberPrefix, String flag_name) {
		countryName = name;
		this.phoneNumberPrefix = phoneNumberPrefix;
		this.hasOffer = false;
		this.currancy = currancy;
		this.flag_name = flag_name;
	}

	/**
	 * The table that every lookup searches. It stays null until getAll or the public constructor
	 * runs. Each getAll call swaps in a new list of new objects, so setHasOffer calls made on rows
	 * of an earlier list do not carry over. Because the field is public, any code can replace it
	 * and so change what the lookups see.
	 */
	public static ArrayList<Country> allList;

	/**
	 * Produces a placeholder whose name and prefix are empty. Its currency and flag name are null
	 * and its offer flag is false. As a side effect it rebuilds the whole table, so every `new
	 * Country()` allocates all the rows again.
	 */
	public Country() {
		this.countryName = "";
		this.phoneNumberPrefix = "";
		// Makes sure the instance lookup methods on this object have a table to search.
		allList = getAll();
	}

	/**
	 * Builds a fresh table in alphabetical order, roughly by name, and stores it in allList before
	 * returning it. The caller gets the same list object that the lookups search, so adding to or
	 * removing from the returned list changes lookup results. Prefixes are not unique: "1" appears
	 * for Canada and United States and "47" for Bouvet Island and Norway. Since every lookup
	 * returns the first match, row order decides which country wins.
	 */
	public static ArrayList<Country> getAll() {
		// Besides the prefixes named above, more prefixes are shared: "61" (Australia before
		// Christmas Island), "262" (French Southern territories before Reunion), "269" (Comoros
		// before Mayotte) and "500" (Falkland Islands before South Georgia). In each pair, lookups
		// return the earlier row.
		ArrayList<Country> list = new ArrayList<Country>();
		// The first four rows use the boolean constructor with true, so they are the only rows
		// whose offer flag is on from the start.
		list.add(new Country("Afghanistan", "AFN", "93", true));
		list.add(new Country("Albania", "ALL", "355", true));
		list.add(new Country("Algeria", "DZD", "213", true));
		list.add(new Country("American Samoa", "USD", "1684", true));
		list.add(new Country("Andorra", "EUR", "376"));
		list.add(new Country("Angola", "AOA", "244"));
		list.add(new Country("Anguilla", "XCD", "1264"));
		list.add(new Country("Antigua and Barbuda", "XCD", "1268"));
		list.add(new Country("Argentina", "ARS", "54"));
		list.add(new Country("Armenia", "AMD", "374"));
		list.add(new Country("Aruba", "AWG", "297"));
		list.add(new Country("Australia", "AUD", "61"));
		list.add(new Country("Austria", "EUR", "43"));
		list.add(new Country("Azerbaijan", "AZN", "994"));
		list.add(new Country("Bahamas", "BSD", "1242"));
		list.add(new Country("Bahrain", "BHD", "973"));
		list.add(new Country("Bangladesh", "BDT", "880"));
		list.add(new Country("Barbados", "BBD", "1246"));
		list.add(new Country("Belarus", "BYR", "375"));
		list.add(new Country("Belgium", "EUR", "32"));
		list.add(new Country("Belize", "BZD", "501"));
		list.add(new Country("Benin", "XOF", "229"));
		list.add(new Country("Bermuda", "BMD", "1441"));
		list.add(new Country("Bhutan", "BTN", "975"));
		list.add(new Country("Bolivia", "BOB", "591"));
		list.add(new Country("Bosnia and Herzegovina", "BAM", "387"));
		list.add(new Country("Botswana", "BWP", "267"));
		list.add(new Country("Bouvet Island", "NOK", "47"));
		list.add(new Country("Brazil", "BRL", "55"));
		list.add(new Country("Brunei", "BND", "673"));
		list.add(new Country("Bulgaria", "BGN", "359"));
		list.add(new Country("Burkina Faso", "XOF", "226"));
		list.add(new Country("Burundi", "BIF", "257"));
		list.add(new Country("Cambodia", "KHR", "855"));
		list.add(new Country("Cameroon", "XAF", "237"));
		// Canada comes before United States, so a lookup for "1" returns Canada's name and "CAD".
		// The United States row is never returned by a prefix lookup.
		list.add(new Country("Canada", "CAD", "1"));
		list.add(new Country("Cape Verde", "CVE", "238"));
		list.add(new Country("Cayman Islands", "KYD", "1345"));
		list.add(new Country("Central African Republic", "XAF", "236"));
		list.add(new Country("Chad", "XAF", "235"));
		list.add(new Country("Chile", "CLP", "56"));
		list.add(new Country("Christmas Island", "AUD", "61"));
		list.add(new Country("Cocos Islands", "AUD", "891", "Cocos Islands"));
		list.add(new Country("China", "CNY", "86"));
		list.add(new Country("Colombia", "COP", "57"));
		list.add(new Country("Comoros", "KMF", "269"));
		// This row and the next share the flag name "congo" but have different prefixes, "242" and
		// "243".
		list.add(new Country("Congo", "XAF", "242", "congo"));
		list.add(new Country("Congo Democractic Republic", "CDF", "243", "congo"));
		list.add(new Country("Cook Islands", "NZD", "682"));
		list.add(new Country("Costa Rica", "CRC", "506"));
		list.add(new Country("Cote DIvoire(IvoryCoast)", "XOF", "225", "cote divoire"));
		list.add(new Country("Croatia(Hrvatska)", "HRK", "385", "Croatia"));
		list.add(new Country("Cuba", "CUP", "53"));
		list.add(new Country("Cyprus", "EUR", "357"));
		list.add(new Country("Czech Republic", "CZK", "420"));
		list.add(new Country("Denmark", "DKK", "45"));
		list.add(new Country("Djibouti", "DJF", "253"));
		list.add(new Country("Dominica", "XCD", "1767"));
		list.add(new Country("Dominican Republic", "DOP", "1809"));
		list.add(new Country("Egypt", "EGP", "20"));
		list.add(new Country("Equatorial Guinea", "XAF", "240"));
		list.add(new Country("Eritrea", "ERN", "291"));
		list.add(new Country("Estonia", "EUR", "372"));
		list.add(new Country("Ethiopia", "ETB", "251"));
		list.add(new Country("Falkland Islands(IslasMalvinas)", "FKP", "500", "Falkland Islands"));
		list.add(new Country("Faroe Islands", "DKK", "298"));
		list.add(new Country("FijiIslands", "FJD", "679", "fiji"));
		list.add(new Country("French Southern territories", "EUR", "262"));
		list.add(new Country("Finland", "EUR", "358"));
		list.add(new Country("France", "EUR", "33"));
		list.add(new Country("French Guiana", "EUR", "594"));
		list.add(new Country("French Polynesia", "XPF", "689"));
		list.add(new Country("Gabon", "XAF", "241"));
		list.add(new Country("Gambia", "GMD", "220"));
		list.add(new Country("Georgia", "GEL", "995"));
		list.add(new Country("Germany", "EUR", "49"));
		list.add(new Country("Ghana", "GHS", "233"));
		list.add(new Country("Gibraltar", "GIP", "350"));
		list.add(new Country("Greece", "EUR", "30"));
		list.add(new Country("Greenland", "DKK", "299"));
		list.add(new Country("Grenada", "XCD", "1473"));
		list.add(new Country("Guadeloupe", "EUR", "590"));
		list.add(new Country("Guam", "USD", "1671"));
		list.add(new Country("Guatemala", "GTQ", "502"));
		list.add(new Country("Guinea", "GNF", "224"));
		list.add(new Country("Guinea-Bissau", "XOF", "245", "GuineaBissau"));
		list.add(new Country("Guyana", "GYD", "592"));
		list.add(new Country("Haiti", "HTG", "509"));
		list.add(new Country("Honduras", "HNL", "504"));
		list.add(new Country("HongKong S.A.R.", "HKD", "852", "hong kong"));
		list.add(new Country("Hungary", "HUF", "36"));
		list.add(new Country("Iceland", "ISK", "354"));
		list.add(new Country("India", "INR", "91"));
		list.add(new Country("Indonesia", "IDR", "62"));
		list.add(new Country("Iran", "IRR", "98"));
		list.add(new Country("Iraq", "IQD", "964"));
		list.add(new Country("Ireland", "EUR", "353"));
		list.add(new Country("Israel", "ILS", "972"));
		list.add(new Country("Italy", "EUR", "39"));
		list.add(new Country("Jamaica", "JMD", "1876"));
		list.add(new Country("Japan", "JPY", "81"));
		list.add(new Country("Jordan", "JOD", "962"));
		// In this table Kazakhstan has "77", so a lookup for "7" reaches Russia further down.
		// addCountry gives Kazakhstan "7" instead.
		list.add(new Country("Kazakhstan", "KZT", "77"));
		list.add(new Country("Kenya", "KES", "254"));
		list.add(new Country("Kiribati", "AUD", "686"));
		list.add(new Country("Korea North", "KPW", "850", "North Korea"));
		list.add(new Country("Korea South", "KRW", "82", "South Korea"));
		list.add(new Country("Kuwait", "KWD", "965"));
		list.add(new Country("Kyrgyzstan", "KGS", "996"));
		list.add(new Country("Laos", "LAK", "856"));
		list.add(new Country("Latvia", "EUR", "371"));
		list.add(new Country("Lebanon", "LBP", "961"));
		list.add(new Country("Lesotho", "ZAR", "266"));
		list.add(new Country("Liberia", "LRD", "231"));
		list.add(new Country("Libya", "LYD", "218"));
		list.add(new Country("Liechtenstein", "CHF", "423"));
		list.add(new Country("Lithuania", "EUR", "370"));
		list.add(new Country("Luxembourg", "EUR", "352"));
		list.add(new Country("Macau S.A.R.", "MOP", "853", "Macao"));
		list.add(new Country("Macedonia", "MKD", "389"));
		list.add(new Country("Madagascar", "MGA", "261"));
		list.add(new Country("Malawi", "MWK", "265"));
		list.add(new Country("Malaysia", "MYR", "60"));
		list.add(new Country("Maldives", "MVR", "960"));
		list.add(new Country("Mali", "XOF", "223"));
		list.add(new Country("Malta", "EUR", "356"));
		list.add(new Country("Martinique", "EUR", "596"));
		list.add(new Country("Mauritania", "MRO", "222"));
		list.add(new Country("Mauritius", "MUR", "230"));
		list.add(new Country("Mayotte", "EUR", "269"));
		list.add(new Country("Mexico", "MXN", "52"));
		list.add(new Country("Moldova", "MDL", "373"));
		list.add(new Country("Monaco", "EUR", "377"));
		list.add(new Country("Mongolia", "MNT", "976"));
		list.add(new Country("Montserrat", "XCD", "1664"));
		list.add(new Country("Morocco", "MAD", "212"));
		list.add(new Country("Mozambique", "MZN", "258"));
		list.add(new Country("Myanmar", "MMK", "95"));
		list.add(new Country("Namibia", "NAD", "264"));
		list.add(new Country("Nauru", "AUD", "674"));
		list.add(new Country("Nepal", "NPR", "977"));
		list.add(new Country("Netherlands", "EUR", "31"));
		list.add(new Country("Netherlands Antilles", "EUR", "599", "Netherlands Antillies"));
		list.add(new Country("New Caledonia", "XPF", "687"));
		list.add(new Country("New Zealand", "NZD", "64"));
		list.add(new Country("Nicaragua", "NIO", "505"));
		list.add(new Country("Niger", "XOF", "227"));
		list.add(new Country("Nigeria", "NGN", "234"));
		list.add(new Country("Niue", "NZD", "683"));
		list.add(new Country("Norfolk Island", "AUD", "672"));
		list.add(new Country("Norway", "NOK", "47"));
		list.add(new Country("Oman", "OMR", "968"));
		list.add(new Country("Pakistan", "PKR", "92"));
		list.add(new Country("Panama", "PAB", "507"));
		list.add(new Country("Papua New Guinea", "PGK", "675"));
		list.add(new Country("Paraguay", "PYG", "595"));
		list.add(new Country("Peru", "PEN", "51"));
		list.add(new Country("Philippines", "PHP", "63"));
		list.add(new Country("Pitcairn Island", "NZD", "870"));
		list.add(new Country("Poland", "PLN", "48"));
		list.add(new Country("Portugal", "EUR", "351"));
		list.add(new Country("Qatar", "QAR", "974"));
		list.add(new Country("Reunion", "EUR", "262"));
		list.add(new Country("Romania", "RON", "40"));
		list.add(new Country("Russia", "RUB", "7"));
		list.add(new Country("Rwanda", "RWF", "250"));
		list.add(new Country("Saint Helena", "SHP", "290"));
		list.add(new Country("Saint Kitts And Nevis", "XCD", "1869"));
		list.add(new Country("Saint Lucia", "XCD", "1758"));
		list.add(new Country("Saint Pierreand and Miquelon", "EUR", "508", "saint pierre and miquelon"));
		list.add(new Country("Saint Vincent And The Grenadines", "XCD", "1784"));
		list.add(new Country("Samoa", "WST", "685"));
		list.add(new Country("San Marino", "EUR", "378"));
		list.add(new Country("Sao Tomeand Principe", "STD", "239"));
		list.add(new Country("Saudi Arabia", "SAR", "966"));
		list.add(new Country("Senegal", "XOF", "221"));
		// Serbia ("381") is in this table but not in the rows added by addCountry.
		list.add(new Country("Serbia", "RSD", "381"));
		list.add(new Country("Seychelles", "SCR", "248"));
		list.add(new Country("Sierra Leone", "SLL", "232"));
		list.add(new Country("Singapore", "SGD", "65"));
		list.add(new Country("Slovakia", "EUR", "421"));
		list.add(new Country("Slovenia", "EUR", "386"));
		list.add(new Country("Solomon Islands", "SBD", "677"));
		list.add(new Country("Somalia", "SOS", "252"));
		list.add(new Country("South Africa", "ZAR", "27"));
		list.add(new Country("South Georgia And The South Sandwich", "GBP", "500"));
		list.add(new Country("Spain", "EUR", "34"));
		list.add(new Country("SriLanka", "LKR", "94", "sri lanka"));
		list.add(new Country("Sudan", "SDG", "249"));
		list.add(new Country("Suriname", "SRD", "597"));
		list.add(new Country("Swaziland", "SZL", "268"));
		list.add(new Country("Sweden", "SEK", "46"));
		list.add(new Country("Switzerland", "CHF", "41"));
		list.add(new Country("Syria", "SYP", "963"));
		list.add(new Country("Taiwan", "TWD", "886"));
		list.add(new Country("Tajikistan", "TJS", "992"));
		list.add(new Country("Tanzania", "TZS", "255"));
		list.add(new Country("Thailand", "THB", "66"));
		list.add(new Country("Togo", "XOF", "228"));
		list.add(new Country("Tokelau", "NZD", "690"));
		list.add(new Country("Tonga", "TOP", "676"));
		list.add(new Country("Trinidad And Tobago", "TTD", "1868"));
		list.add(new Country("Tunisia", "TND", "216"));
		list.add(new Country("Turkey", "TRY", "90"));
		list.add(new Country("Turkmenistan", "TMT", "993"));
		list.add(new Country("Tuvalu", "TVD", "688"));
		list.add(new Country("Uganda", "UGX", "256"));
		list.add(new Country("Ukraine", "UAH", "380"));
		list.add(new Country("United Arab Emirates", "AED", "971"));
		list.add(new Country("United Kingdom", "GBP", "44"));
		// The only row in the second half of the table that passes a flag name equal to its
		// display name.
		list.add(new Country("United States", "USD", "1", "United States"));
		list.add(new Country("Uruguay", "UYU", "598"));
		list.add(new Country("Uzbekistan", "UZS", "998"));
		list.add(new Country("Vanuatu", "VUV", "678"));
		list.add(new Country("Vatican City State", "EUR", "379", "vatican"));
		list.add(new Country("Venezuela", "VEF", "58"));
		list.add(new Country("Vietnam", "VND", "84"));
		list.add(new Country("Wallis And Futuna Islands", "XPF", "681", "Wallis and Futuna"));
		list.add(new Country("Yemen", "YER", "967"));
		list.add(new Country("Zambia", "ZMW", "260"));
		list.add(new Country("Zimbabwe", "ZWL", "263"));

		// allList is assigned only after every row has been added, and the same list object is
		// then returned.
		allList = list;
		return allList;
	}

	/**
	 * The prefix has no "+". The lookups strip the "+" from their input instead.
	 */
	public String getPrefix() {
		return phoneNumberPrefix;
	}

	public String getCountryName() {
		return countryName;
	}

	/**
	 * A one-way switch: no method clears it. It changes only this object, so rows created by a
	 * later getAll call start again from their constructor values.
	 */
	public void setHasOffer() {
		this.hasOffer = true;
	}

	public boolean hasOffer() {
		return hasOffer;
	}

	/**
	 * Null for the placeholder made by the public constructor. Otherwise it holds the code given
	 * in the table row.
	 */
	public String getCurrancy() {
		return currancy;
	}

	/**
	 * Null for every row built without a flag name, so callers that build a resource name from it
	 * must handle null.
	 */
	public String getFlag_name() {
		return flag_name;
	}

	/**
	 * Removes at most one leading "+", then requires the rest to equal a row's prefix exactly. So
	 * it maps a bare dialing code, not a whole phone number: "+44" becomes "44", matches United
	 * Kingdom and returns "GBP", but "+447700900123" matches no row. It returns the first match in
	 * allList order, so "+1" gives Canada's "CAD". A null argument or a null allList throws
	 * NullPointerException.
	 */
	public String getCurrencyFromCountryCode(String phoneNumber) {
		// Only one "+" is removed: "++44" becomes "+44", which matches no prefix.
		if (phoneNumber.startsWith("+")) {
			phoneNumber = phoneNumber.substring(1);
		}
		for (int i = 0; i < allList.size(); i++) {
			Country country = allList.get(i);
			// Compared without trimming, so "44 " with a trailing space falls through to the
			// default.
			if (country.getPrefix().equals(phoneNumber)) {
				return country.getCurrancy();
			}
		}
		// The fallback is the same code as the Bangladesh row ("880"). A caller cannot tell a miss
		// from a real Bangladesh match by the result alone.
		return "BDT";
	}

	/**
	 * Matches the same way as getCurrencyFromCountryCode but returns the display name. "+7" gives
	 * "Russia" because Kazakhstan has "77" in the getAll table, and "+262" gives "French Southern
	 * territories" because that row comes before Reunion. A null argument throws
	 * NullPointerException.
	 */
	public String getCountryNameFromNumber(String phoneNumber) {
		if (phoneNumber.startsWith("+")) {
			phoneNumber = phoneNumber.substring(1);
		}

		for (int i = 0; i < allList.size(); i++) {
			Country country = allList.get(i);
			if (country.getPrefix().equals(phoneNumber)) {
				return country.getCountryName();
			}
		}
		// A miss returns the empty string, while getCountryNamefromCode returns null for the same
		// case.
		return "";
	}

	/**
	 * Trims the input and each prefix before comparing, but does not strip "+". So " 44 " finds
	 * "United Kingdom" while "+44" finds nothing and returns null. It logs at error level once per
	 * row it checks, so a miss writes one line per table row plus three more.
	 */
	public String getCountryNamefromCode(String code) {
		// A null code throws NullPointerException here, before anything is logged.
		code = code.trim();
        // The list size is appended straight after the code with no separator, so code "44" with
        // 230 rows logs as "code 44230".
        Log.e("CountryLookup","code " + code  + allList.size());
		for (int i = 0; i < allList.size(); i++) {
			Country country = allList.get(i);
            Log.e("CountryLookup","middle12 code " + country.getCountryName()  + " " + country.getPrefix().trim());
			// The first row whose trimmed prefix matches wins, so shared prefixes resolve by table
			// order here as well.
			if (code.equals(country.getPrefix().trim())) {
                Log.e("CountryLookup","middle code " + code);
				return country.getCountryName();
			}
		}
        Log.e("CountryLookup","last code " + code);
        Log.e("Didn'tgetanycountryname","");
		// Callers must check for null, unlike the empty-string result of getCountryNameFromNumber.
		return null;
	}

	/**
	 * Appends rows to the given list without clearing it: calling it twice on the same list
	 * doubles every row, and any earlier entries stay ahead of these. allList is never touched, so
	 * the lookups see these rows only if a caller assigns the list to allList. The rows differ
	 * from getAll: Kazakhstan uses "7", Serbia is absent and Yugoslavia ("38") is present. A null
	 * list throws NullPointerException on the first add.
	 */
	public static void addCountry(ArrayList<Country> list) {
		list.add(new Country("Afghanistan", "AFN", "93", true));
		list.add(new Country("Albania", "ALL", "355", true));
		list.add(new Country("Algeria", "DZD", "213", true));
		list.add(new Country("American Samoa", "USD", "1684", true));
		list.add(new Country("Andorra", "EUR", "376"));
		list.add(new Country("Angola", "AOA", "244"));
		list.add(new Country("Anguilla", "XCD", "1264"));
		list.add(new Country("Antigua and Barbuda", "XCD", "1268"));
		list.add(new Country("Argentina", "ARS", "54"));
		list.add(new Country("Armenia", "AMD", "374"));
		list.add(new Country("Aruba", "AWG", "297"));
		list.add(new Country("Australia", "AUD", "61"));
		list.add(new Country("Austria", "EUR", "43"));
		list.add(new Country("Azerbaijan", "AZN", "994"));
		list.add(new Country("Bahamas", "BSD", "1242"));
		list.add(new Country("Bahrain", "BHD", "973"));
		list.add(new Country("Bangladesh", "BDT", "880"));
		list.add(new Country("Barbados", "BBD", "1246"));
		list.add(new Country("Belarus", "BYR", "375"));
		list.add(new Country("Belgium", "EUR", "32"));
		list.add(new Country("Belize", "BZD", "501"));
		list.add(new Country("Benin", "XOF", "229"));
		list.add(new Country("Bermuda", "BMD", "1441"));
		list.add(new Country("Bhutan", "BTN", "975"));
		list.add(new Country("Bolivia", "BOB", "591"));
		list.add(new Country("Bosnia and Herzegovina", "BAM", "387"));
		list.add(new Country("Botswana", "BWP", "267"));
		list.add(new Country("Bouvet Island", "NOK", "47"));
		list.add(new Country("Brazil", "BRL", "55"));
		list.add(new Country("Brunei", "BND", "673"));
		list.add(new Country("Bulgaria", "BGN", "359"));
		list.add(new Country("Burkina Faso", "XOF", "226"));
		list.add(new Country("Burundi", "BIF", "257"));
		list.add(new Country("Cambodia", "KHR", "855"));
		list.add(new Country("Cameroon", "XAF", "237"));
		list.add(new Country("Canada", "CAD", "1"));
		list.add(new Country("Cape Verde", "CVE", "238"));
		list.add(new Country("Cayman Islands", "KYD", "1345"));
		list.add(new Country("Central African Republic", "XAF", "236"));
		list.add(new Country("Chad", "XAF", "235"));
		list.add(new Country("Chile", "CLP", "56"));
		list.add(new Country("Christmas Island", "AUD", "61"));
		list.add(new Country("Cocos Islands", "AUD", "891", "Cocos Islands"));
		list.add(new Country("China", "CNY", "86"));
		list.add(new Country("Colombia", "COP", "57"));
		list.add(new Country("Comoros", "KMF", "269"));
		list.add(new Country("Congo", "XAF", "242", "congo"));
		list.add(new Country("Congo Democractic Republic", "CDF", "243", "congo"));
		list.add(new Country("Cook Islands", "NZD", "682"));
		list.add(new Country("Costa Rica", "CRC", "506"));
		list.add(new Country("Cote DIvoire(IvoryCoast)", "XOF", "225", "cote divoire"));
		list.add(new Country("Croatia(Hrvatska)", "HRK", "385", "Croatia"));
		list.add(new Country("Cuba", "CUP", "53"));
		list.add(new Country("Cyprus", "EUR", "357"));
		list.add(new Country("Czech Republic", "CZK", "420"));
		list.add(new Country("Denmark", "DKK", "45"));
		list.add(new Country("Djibouti", "DJF", "253"));
		list.add(new Country("Dominica", "XCD", "1767"));
		list.add(new Country("Dominican Republic", "DOP", "1809"));
		list.add(new Country("Egypt", "EGP", "20"));
		list.add(new Country("Equatorial Guinea", "XAF", "240"));
		list.add(new Country("Eritrea", "ERN", "291"));
		list.add(new Country("Estonia", "EUR", "372"));
		list.add(new Country("Ethiopia", "ETB", "251"));
		list.add(new Country("Falkland Islands(IslasMalvinas)", "FKP", "500", "Falkland Islands"));
		list.add(new Country("Faroe Islands", "DKK", "298"));
		list.add(new Country("FijiIslands", "FJD", "679", "fiji"));
		list.add(new Country("French Southern territories", "EUR", "262"));
		list.add(new Country("Finland", "EUR", "358"));
		list.add(new Country("France", "EUR", "33"));
		list.add(new Country("French Guiana", "EUR", "594"));
		list.add(new Country("French Polynesia", "XPF", "689"));
		list.add(new Country("Gabon", "XAF", "241"));
		list.add(new Country("Gambia", "GMD", "220"));
		list.add(new Country("Georgia", "GEL", "995"));
		list.add(new Country("Germany", "EUR", "49"));
		list.add(new Country("Ghana", "GHS", "233"));
		list.add(new Country("Gibraltar", "GIP", "350"));
		list.add(new Country("Greece", "EUR", "30"));
		list.add(new Country("Greenland", "DKK", "299"));
		list.add(new Country("Grenada", "XCD", "1473"));
		list.add(new Country("Guadeloupe", "EUR", "590"));
		list.add(new Country("Guam", "USD", "1671"));
		list.add(new Country("Guatemala", "GTQ", "502"));
		list.add(new Country("Guinea", "GNF", "224"));
		list.add(new Country("Guinea-Bissau", "XOF", "245", "GuineaBissau"));
		list.add(new Country("Guyana", "GYD", "592"));
		list.add(new Country("Haiti", "HTG", "509"));
		list.add(new Country("Honduras", "HNL", "504"));
		list.add(new Country("HongKong S.A.R.", "HKD", "852", "hong kong"));
		list.add(new Country("Hungary", "HUF", "36"));
		list.add(new Country("Iceland", "ISK", "354"));
		list.add(new Country("India", "INR", "91"));
		list.add(new Country("Indonesia", "IDR", "62"));
		list.add(new Country("Iran", "IRR", "98"));
		list.add(new Country("Iraq", "IQD", "964"));
		list.add(new Country("Ireland", "EUR", "353"));
		list.add(new Country("Israel", "ILS", "972"));
		list.add(new Country("Italy", "EUR", "39"));
		list.add(new Country("Jamaica", "JMD", "1876"));
		list.add(new Country("Japan", "JPY", "81"));
		list.add(new Country("Jordan", "JOD", "962"));
		// Here Kazakhstan has "7" and comes before Russia. In a list built by this method, a
		// first-match search for "7" would return Kazakhstan.
		list.add(new Country("Kazakhstan", "KZT", "7"));
		list.add(new Country("Kenya", "KES", "254"));
		list.add(new Country("Kiribati", "AUD", "686"));
		list.add(new Country("Korea North", "KPW", "850", "North Korea"));
		list.add(new Country("Korea South", "KRW", "82", "South Korea"));
		list.add(new Country("Kuwait", "KWD", "965"));
		list.add(new Country("Kyrgyzstan", "KGS", "996"));
		list.add(new Country("Laos", "LAK", "856"));
		list.add(new Country("Latvia", "EUR", "371"));
		list.add(new Country("Lebanon", "LBP", "961"));
		list.add(new Country("Lesotho", "ZAR", "266"));
		list.add(new Country("Liberia", "LRD", "231"));
		list.add(new Country("Libya", "LYD", "218"));
		list.add(new Country("Liechtenstein", "CHF", "423"));
		list.add(new Country("Lithuania", "EUR", "370"));
		list.add(new Country("Luxembourg", "EUR", "352"));
		list.add(new Country("Macau S.A.R.", "MOP", "853", "Macao"));
		list.add(new Country("Macedonia", "MKD", "389"));
		list.add(new Country("Madagascar", "MGA", "261"));
		list.add(new Country("Malawi", "MWK", "265"));
		list.add(new Country("Malaysia", "MYR", "60"));
		list.add(new Country("Maldives", "MVR", "960"));
		list.add(new Country("Mali", "XOF", "223"));
		list.add(new Country("Malta", "EUR", "356"));
		list.add(new Country("Martinique", "EUR", "596"));
		list.add(new Country("Mauritania", "MRO", "222"));
		list.add(new Country("Mauritius", "MUR", "230"));
		list.add(new Country("Mayotte", "EUR", "269"));
		list.add(new Country("Mexico", "MXN", "52"));
		list.add(new Country("Moldova", "MDL", "373"));
		list.add(new Country("Monaco", "EUR", "377"));
		list.add(new Country("Mongolia", "MNT", "976"));
		list.add(new Country("Montserrat", "XCD", "1664"));
		list.add(new Country("Morocco", "MAD", "212"));
		list.add(new Country("Mozambique", "MZN", "258"));
		list.add(new Country("Myanmar", "MMK", "95"));
		list.add(new Country("Namibia", "NAD", "264"));
		list.add(new Country("Nauru", "AUD", "674"));
		list.add(new Country("Nepal", "NPR", "977"));
		list.add(new Country("Netherlands", "EUR", "31"));
		list.add(new Country("Netherlands Antilles", "EUR", "599", "Netherlands Antillies"));
		list.add(new Country("New Caledonia", "XPF", "687"));
		list.add(new Country("New Zealand", "NZD", "64"));
		list.add(new Country("Nicaragua", "NIO", "505"));
		list.add(new Country("Niger", "XOF", "227"));
		list.add(new Country("Nigeria", "NGN", "234"));
		list.add(new Country("Niue", "NZD", "683"));
		list.add(new Country("Norfolk Island", "AUD", "672"));
		list.add(new Country("Norway", "NOK", "47"));
		list.add(new Country("Oman", "OMR", "968"));
		list.add(new Country("Pakistan", "PKR", "92"));
		list.add(new Country("Panama", "PAB", "507"));
		list.add(new Country("Papua New Guinea", "PGK", "675"));
		list.add(new Country("Paraguay", "PYG", "595"));
		list.add(new Country("Peru", "PEN", "51"));
		list.add(new Country("Philippines", "PHP", "63"));
		list.add(new Country("Pitcairn Island", "NZD", "870"));
		list.add(new Country("Poland", "PLN", "48"));
		list.add(new Country("Portugal", "EUR", "351"));
		list.add(new Country("Qatar", "QAR", "974"));
		list.add(new Country("Reunion", "EUR", "262"));
		list.add(new Country("Romania", "RON", "40"));
		list.add(new Country("Russia", "RUB", "7"));
		list.add(new Country("Rwanda", "RWF", "250"));
		list.add(new Country("Saint Helena", "SHP", "290"));
		list.add(new Country("Saint Kitts And Nevis", "XCD", "1869"));
		list.add(new Country("Saint Lucia", "XCD", "1758"));
		list.add(new Country("Saint Pierreand and Miquelon", "EUR", "508", "saint pierre and miquelon"));
		list.add(new Country("Saint Vincent And The Grenadines", "XCD", "1784"));
		list.add(new Country("Samoa", "WST", "685"));
		list.add(new Country("San Marino", "EUR", "378"));
		list.add(new Country("Sao Tomeand Principe", "STD", "239"));
		list.add(new Country("Saudi Arabia", "SAR", "966"));
		list.add(new Country("Senegal", "XOF", "221"));
		// No Serbia row sits between Senegal and Seychelles here, unlike the getAll table.
		list.add(new Country("Seychelles", "SCR", "248"));
		list.add(new Country("Sierra Leone", "SLL", "232"));
		list.add(new Country("Singapore", "SGD", "65"));
		list.add(new Country("Slovakia", "EUR", "421"));
		list.add(new Country("Slovenia", "EUR", "386"));
		list.add(new Country("Solomon Islands", "SBD", "677"));
		list.add(new Country("Somalia", "SOS", "252"));
		list.add(new Country("South Africa", "ZAR", "27"));
		list.add(new Country("South Georgia And The South Sandwich", "GBP", "500"));
		list.add(new Country("Spain", "EUR", "34"));
		list.add(new Country("SriLanka", "LKR", "94", "sri lanka"));
		list.add(new Country("Sudan", "SDG", "249"));
		list.add(new Country("Suriname", "SRD", "597"));
		list.add(new Country("Swaziland", "SZL", "268"));
		list.add(new Country("Sweden", "SEK", "46"));
		list.add(new Country("Switzerland", "CHF", "41"));
		list.add(new Country("Syria", "SYP", "963"));
		list.add(new Country("Taiwan", "TWD", "886"));
		list.add(new Country("Tajikistan", "TJS", "992"));
		list.add(new Country("Tanzania", "TZS", "255"));
		list.add(new Country("Thailand", "THB", "66"));
		list.add(new Country("Togo", "XOF", "228"));
		list.add(new Country("Tokelau", "NZD", "690"));
		list.add(new Country("Tonga", "TOP", "676"));
		list.add(new Country("Trinidad And Tobago", "TTD", "1868"));
		list.add(new Country("Tunisia", "TND", "216"));
		list.add(new Country("Turkey", "TRY", "90"));
		list.add(new Country("Turkmenistan", "TMT", "993"));
		list.add(new Country("Tuvalu", "TVD", "688"));
		list.add(new Country("Uganda", "UGX", "256"));
		list.add(new Country("Ukraine", "UAH", "380"));
		list.add(new Country("United Arab Emirates", "AED", "971"));
		list.add(new Country("United Kingdom", "GBP", "44"));
		list.add(new Country("United States", "USD", "1", "United States"));
		list.add(new Country("Uruguay", "UYU", "598"));
		list.add(new Country("Uzbekistan", "UZS", "998"));
		list.add(new Country("Vanuatu", "VUV", "678"));
		list.add(new Country("Vatican City State", "EUR", "379", "vatican"));
		list.add(new Country("Venezuela", "VEF", "58"));
		list.add(new Country("Vietnam", "VND", "84"));
		list.add(new Country("Wallis And Futuna Islands", "XPF", "681", "Wallis and Futuna"));
		list.add(new Country("Yemen", "YER", "967"));
		// Yugoslavia with "38" exists only in this method's rows. No row in the getAll table has
		// that prefix.
		list.add(new Country("Yugoslavia", "EUR", "38"));
		list.add(new Country("Zambia", "ZMW", "260"));
		list.add(new Country("Zimbabwe", "ZWL", "263"));
	}
}
