/*
 * Holds a built-in table of countries and looks up names, currency codes and list positions in it
 * by dialing prefix or by name. Each entry has a display name, a currency code, a dialing prefix,
 * an offer flag and an optional flag name. getAll builds a fresh table and stores it in the shared
 * static allList, and the no-argument constructor calls getAll. The lookup methods read only that
 * static list, so they work the same on any instance, but they throw NullPointerException while
 * allList is still null. addCountry appends a similar table to a list the caller supplies and
 * leaves allList untouched.
 */
package com.elvalio.itelmobiledialer.rate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable covers the per-entry fields only; allList is static, so it is never written with an
 * instance, and a deserialized object's lookups use whatever allList the receiving process holds.
 */
public class Country implements Serializable {

    /**
     * Public and not final, so callers can rename an entry in place; the prefix, by contrast,
     * cannot change after construction.
     */
    public String countryName;
    /**
     * Compared with String.equals in the lookups, so "880" and "+880" are different keys; the
     * callers strip or trim input before comparing.
     */
    private final String phoneNumberPrefix;
    /**
     * Starts false for every constructor except the private boolean one; setHasOffer can only turn
     * it on, never off.
     */
    private boolean hasOffer;
    /**
     * Holds a three-letter currency code such as "BDT"; left null by the no-argument constructor.
     */
    private String currancy;
    /**
     * Shared table every lookup method scans in index order; getAll and the no-argument
     * constructor both replace it wholesale with newly built objects.
     */
    public static ArrayList<Country> allList;
    /**
     * Optional name; only the constructor that takes a fourth String sets it, so most table
     * entries return null from getFlag_name.
     */
    private String flag_name;

    /**
     * Used only by the first four table entries, which are the only ones built with the offer flag
     * set to true.
     */
    private Country(String countryName, String currancy, String phoneNumberPrefix, boolean hasOffer) {
        this.countryName = countryName;
        this.phoneNumberPrefix = phoneNumberPrefix;
        this.hasOffer = hasOffer;
        this.currancy = currancy;
    }

    /**
     * Public entry point for building a country by hand; the offer flag is false and flag_name
     * stays null.
     */
    public Country(String countryName, String currancy, String phoneNumberPrefix) {
        this.countryName = countryName;
        this.phoneNumberPrefix = phoneNumberPrefix;
        this.hasOffer = false;
        this.currancy = currancy;
    }


    /**
     * Lets an entry carry a flag name that differs from its display name; for example
     * "Croatia(Hrvatska)" gets "Croatia".
     */
    private Country(String countryName, String currancy, String phoneNumberPrefix, String flag_name) {
        this.countryName = countryName;
        this.phoneNumberPrefix = phoneNumberPrefix;
        this.hasOffer = false;
        this.currancy = currancy;
        this.flag_name = flag_name;
    }

    /**
     * Creates a blank placeholder entry, then refills the shared table, so constructing one is the
     * usual way to prepare the lookup methods.
     */
    public Country() {
        // Empty strings rather than null let getPrefix and getCountryName be called safely on the
        // placeholder; currancy and flag_name are still null.
        countryName = "";
        phoneNumberPrefix = "";

        // Runs on every call, so each new Country() swaps the shared table for new objects and
        // loses any setHasOffer marks made on entries of the previous table.
        allList = getAll();
    }



    /**
     * The local list shadows the static field, so the table is filled completely before it is
     * published at the end; the returned list is the same object stored in allList, so changes a
     * caller makes to it change the shared table.
     */
    public static ArrayList<Country> getAll() {
        ArrayList<Country> allList = new ArrayList<Country>();
        // Entries stay in this order on purpose: prefix lookups return the first exact match, so
        // where two entries share a prefix the earlier one wins.
        allList.add(new Country("Afghanistan", "AFN", "93", true));//1
        allList.add(new Country("Albania", "ALL", "355", true));//2
        allList.add(new Country("Algeria", "DZD", "213", true));//3
        // Four-digit prefixes such as "1684" only match the whole string "1684"; an input of "1"
        // goes to the first entry whose prefix is exactly "1".
        allList.add(new Country("American Samoa", "USD", "1684", true));//4
        allList.add(new Country("Andorra", "EUR", "376"));//5
        allList.add(new Country("Angola", "AOA", "244"));//6
        allList.add(new Country("Anguilla", "XCD", "1264"));//7
        allList.add(new Country("Antigua and Barbuda", "XCD", "1268"));//8
        allList.add(new Country("Argentina", "ARS", "54"));//9
        allList.add(new Country("Armenia", "AMD", "374"));//10
        allList.add(new Country("Aruba", "AWG", "297"));//11
        allList.add(new Country("Australia", "AUD", "61"));//12
        allList.add(new Country("Austria", "EUR", "43"));//13
        allList.add(new Country("Azerbaijan", "AZN", "994"));//14
        allList.add(new Country("Bahamas", "BSD", "1242"));//15
        allList.add(new Country("Bahrain", "BHD", "973"));//16
        allList.add(new Country("Bangladesh", "BDT", "880"));//17
        allList.add(new Country("Barbados", "BBD", "1246"));//18
        allList.add(new Country("Belarus", "BYR", "375"));//19
        allList.add(new Country("Belgium", "EUR", "32"));//20
        allList
                .add(new Country("Belize", "BZD", "501"));//21
        allList.add(new Country("Benin", "XOF", "229"));//22
        allList.add(new Country("Bermuda", "BMD", "1441"));//23
        allList.add(new Country("Bhutan", "BTN", "975"));//24
        allList.add(new Country("Bolivia", "BOB", "591"));//25
        allList.add(new Country("Bosnia and Herzegovina", "BAM", "387"));//26
        allList.add(new Country("Botswana", "BWP", "267"));//27
        // Shares "47" with Norway further down, so a lookup by "47" returns Bouvet Island; both
        // carry NOK, so the currency result is the same either way.
        allList.add(new Country("Bouvet Island", "NOK", "47"));//28
        allList
                .add(new Country("Brazil", "BRL", "55"));//29
        allList.add(new Country("Brunei", "BND", "673"));//30
        allList.add(new Country("Bulgaria", "BGN", "359"));//31
        allList.add(new Country("Burkina Faso", "XOF", "226"));//32
        allList.add(new Country("Burundi", "BIF", "257"));//33
        allList.add(new Country("Cambodia", "KHR", "855"));//34
        allList.add(new Country("Cameroon", "XAF", "237"));//35
        // First entry with prefix "1". Tracing getCurrencyFromCountryCode("+1"): the plus is
        // stripped, the scan reaches index 35 here, and "CAD" is returned, so United States is
        // never reached by that key.
        allList.add(new Country("Canada", "CAD", "1"));//36
        allList.add(new Country("Cape Verde", "CVE", "238"));//37
        allList.add(new Country("Cayman Islands", "KYD", "1345"));//38
        allList.add(new Country("Central African Republic", "XAF", "236"));//39
        allList.add(new Country("Chad", "XAF", "235"));//40
        allList
                .add(new Country("Chile", "CLP", "56"));//41
        // Shares "61" with Australia, which comes earlier, so prefix lookups by "61" return
        // Australia and never this entry.
        allList.add(new Country("Christmas Island", "AUD", "61"));//42
        // Entries built with a flag name return it from getFlag_name; here it equals the display
        // name.
        allList.add(new Country("Cocos Islands", "AUD", "891","Cocos Islands"));//43
        allList.add(new Country("China", "CNY", "86"));//44
        allList.add(new Country("Colombia", "COP", "57"));//45
        // Shares "269" with Mayotte, which comes later, so a lookup by "269" gives Comoros and its
        // currency "KMF".
        allList.add(new Country("Comoros", "KMF", "269"));//46
        // Both Congo entries share the flag name "congo" while keeping distinct prefixes 242 and
        // 243.
        allList
                .add(new Country("Congo", "XAF", "242", "congo"));//47
        allList
        .add(new Country("Congo Democractic Republic", "CDF", "243", "congo"));//48
        allList.add(new Country("Cook Islands", "NZD", "682"));//49
        allList.add(new Country("Costa Rica", "CRC", "506"));//50
        allList.add(new Country("Cote DIvoire(IvoryCoast)", "XOF", "225", "cote divoire"));//51
        allList.add(new Country("Croatia(Hrvatska)", "HRK", "385", "Croatia"));//52
        allList.add(new Country("Cuba", "CUP", "53"));//53
        allList.add(new Country("Cyprus", "EUR", "357"));//54
        allList.add(new Country("Czech Republic", "CZK", "420"));//55
        allList.add(new Country("Denmark", "DKK", "45"));//56
        allList.add(new Country("Djibouti", "DJF", "253"));//57
        allList.add(new Country("Dominica", "XCD", "1767"));//58
        allList.add(new Country("Dominican Republic", "DOP", "1809"));//59
        allList.add(new Country("Egypt", "EGP", "20"));//60
        allList.add(new Country("Equatorial Guinea", "XAF", "240"));//61
        allList.add(new Country("Eritrea", "ERN", "291"));//62
        allList.add(new Country("Estonia", "EUR", "372"));//63
        allList.add(new Country("Ethiopia", "ETB", "251"));//64
        // Shares "500" with the South Georgia entry further down, so a lookup by "500" gives this
        // entry and "FKP".
        allList.add(new Country("Falkland Islands(IslasMalvinas)", "FKP", "500", "Falkland Islands"));//65
        allList.add(new Country("Faroe Islands", "DKK", "298"));//66
        allList.add(new Country("FijiIslands", "FJD", "679", "fiji"));//67
        // Shares "262" with Reunion, which comes later, so a lookup by "262" returns this entry;
        // both carry EUR.
        allList.add(new Country("French Southern territories", "EUR", "262"));
        allList
                .add(new Country("Finland", "EUR", "358"));
        allList.add(new Country("France", "EUR", "33"));
        allList.add(new Country("French Guiana", "EUR", "594"));
        allList.add(new Country("French Polynesia", "XPF", "689"));
        allList
                .add(new Country("Gabon", "XAF", "241"));
        allList.add(new Country("Gambia", "GMD", "220"));
        allList.add(new Country("Georgia", "GEL", "995"));
        allList.add(new Country("Germany", "EUR", "49"));
        allList.add(new Country("Ghana", "GHS", "233"));
        allList.add(new Country("Gibraltar", "GIP", "350"));
        allList.add(new Country("Greece", "EUR", "30"));
        allList.add(new Country("Greenland", "DKK", "299"));
        allList.add(new Country("Grenada", "XCD", "1473"));
        allList.add(new Country("Guadeloupe", "EUR", "590"));
        allList.add(new Country("Guam", "USD", "1671"));
        allList.add(new Country("Guatemala", "GTQ", "502"));
        allList.add(new Country("Guinea", "GNF", "224"));
        allList.add(new Country("Guinea-Bissau", "XOF", "245", "GuineaBissau"));
        allList.add(new Country("Guyana", "GYD", "592"));
        allList.add(new Country("Haiti", "HTG", "509"));
        allList.add(new Country("Honduras", "HNL", "504"));
        allList.add(new Country("HongKong S.A.R.", "HKD", "852", "hong kong"));
        allList.add(new Country("Hungary", "HUF", "36"));
        allList.add(new Country("Iceland", "ISK", "354"));
        allList.add(new Country("India", "INR", "91"));
        allList.add(new Country("Indonesia", "IDR", "62"));
        allList.add(new Country("Iran", "IRR", "98"));
        allList.add(new Country("Iraq", "IQD", "964"));
        allList.add(new Country("Ireland", "EUR", "353"));
        allList.add(new Country("Israel", "ILS", "972"));
        allList.add(new Country("Italy", "EUR", "39"));
        allList.add(new Country("Jamaica", "JMD", "1876"));
        allList.add(new Country("Japan", "JPY", "81"));
        allList.add(new Country("Jordan", "JOD", "962"));
        // Shares "7" with Russia, which comes later, so a lookup by "7" returns Kazakhstan and
        // "KZT".
        allList.add(new Country("Kazakhstan", "KZT", "7"));
        allList.add(new Country("Kenya", "KES", "254"));
        allList.add(new Country("Kiribati", "AUD", "686"));
        allList.add(new Country("Korea North", "KPW", "850", "North Korea"));
        allList.add(new Country("Korea South", "KRW", "82", "South Korea"));
        allList.add(new Country("Kuwait", "KWD", "965"));
        allList.add(new Country("Kyrgyzstan", "KGS", "996"));
        allList.add(new Country("Laos", "LAK", "856"));
        allList.add(new Country("Latvia", "EUR", "371"));
        allList.add(new Country("Lebanon", "LBP", "961"));
        allList.add(new Country("Lesotho", "ZAR", "266"));
        allList.add(new Country("Liberia", "LRD", "231"));
        allList.add(new Country("Libya", "LYD", "218"));
        allList.add(new Country("Liechtenstein", "CHF", "423"));
        allList.add(new Country("Lithuania", "EUR", "370"));
        allList.add(new Country("Luxembourg", "EUR", "352"));
        allList.add(new Country("Macau S.A.R.", "MOP", "853", "Macao"));
        allList.add(new Country("Macedonia", "MKD", "389"));
        allList.add(new Country("Madagascar", "MGA", "261"));
        allList.add(new Country("Malawi", "MWK", "265"));
        allList.add(new Country("Malaysia", "MYR", "60"));
        allList.add(new Country("Maldives", "MVR", "960"));
        allList.add(new Country("Mali", "XOF", "223"));
        allList.add(new Country("Malta", "EUR", "356"));
        allList.add(new Country("Martinique", "EUR", "596"));
        allList.add(new Country("Mauritania", "MRO", "222"));
        allList.add(new Country("Mauritius", "MUR", "230"));
        allList.add(new Country("Mayotte", "EUR", "269"));
        allList.add(new Country("Mexico", "MXN", "52"));
        allList.add(new Country("Moldova", "MDL", "373"));
        allList.add(new Country("Monaco", "EUR", "377"));
        allList.add(new Country("Mongolia", "MNT", "976"));
        allList.add(new Country("Montserrat", "XCD", "1664"));
        allList.add(new Country("Morocco", "MAD", "212"));
        allList.add(new Country("Mozambique", "MZN", "258"));
        allList.add(new Country("Myanmar", "MMK", "95"));
        allList.add(new Country("Namibia", "NAD", "264"));
        allList.add(new Country("Nauru", "AUD", "674"));
        allList.add(new Country("Nepal", "NPR", "977"));
        allList.add(new Country("Netherlands", "EUR", "31"));
        allList.add(new Country("Netherlands Antilles", "ANG", "599", "Netherlands Antillies"));
        allList.add(new Country("New Caledonia", "XPF", "687"));
        allList.add(new Country("New Zealand", "NZD", "64"));
        allList.add(new Country("Nicaragua", "NIO", "505"));
        allList.add(new Country("Niger", "XOF", "227"));
        allList.add(new Country("Nigeria", "NGN", "234"));
        allList.add(new Country("Niue", "NZD", "683"));
        allList.add(new Country("Norfolk Island", "AUD", "672"));
        allList.add(new Country("Norway", "NOK", "47"));
        allList.add(new Country("Oman", "OMR", "968"));
        allList.add(new Country("Pakistan", "PKR", "92"));
        allList.add(new Country("Panama", "PAB", "507"));
        allList.add(new Country("Papua New Guinea", "PGK", "675"));
        allList.add(new Country("Paraguay", "PYG", "595"));
        allList.add(new Country("Peru", "PEN", "51"));
        allList.add(new Country("Philippines", "PHP", "63"));
        allList.add(new Country("Pitcairn Island", "NZD", "870"));
        allList.add(new Country("Poland", "PLN", "48"));
        allList.add(new Country("Portugal", "EUR", "351"));
        allList.add(new Country("Qatar", "QAR", "974"));
        allList.add(new Country("Reunion", "EUR", "262"));
        allList.add(new Country("Romania", "RON", "40"));
        allList.add(new Country("Russia", "RUB", "7"));
        allList.add(new Country("Rwanda", "RWF", "250"));
        allList.add(new Country("Saint Helena", "SHP", "290"));
        allList.add(new Country("Saint Kitts And Nevis", "XCD", "1869"));
        allList.add(new Country("Saint Lucia", "XCD", "1758"));
        allList.add(new Country("Saint Pierreand and Miquelon", "EUR", "508","saint pierre and miquelon"));
        allList.add(new Country("Saint Vincent And The Grenadines", "XCD", "1784"));
        allList.add(new Country("Samoa", "WST", "685"));
        allList.add(new Country("San Marino", "EUR", "378"));
        allList.add(new Country("Sao Tomeand Principe", "STD", "239"));
        allList.add(new Country("Saudi Arabia", "SAR", "966"));
        allList.add(new Country("Senegal", "XOF", "221"));
        allList.add(new Country("Serbia", "RSD", "381"));
        allList.add(new Country("Seychelles", "SCR", "248"));
        allList.add(new Country("Sierra Leone", "SLL", "232"));
        allList.add(new Country("Singapore", "SGD", "65"));
        allList.add(new Country("Slovakia", "EUR", "421"));
        allList.add(new Country("Slovenia", "EUR", "386"));
        allList.add(new Country("Solomon Islands", "SBD", "677"));
        allList.add(new Country("Somalia", "SOS", "252"));
        allList.add(new Country("South Africa", "ZAR", "27"));
        allList.add(new Country("South Georgia And The South Sandwich", "GBP", "500"));
        allList.add(new Country("Spain", "EUR", "34"));
        allList.add(new Country("SriLanka", "LKR", "94", "sri lanka"));
        allList.add(new Country("Sudan", "SDG", "249"));
        allList.add(new Country("Suriname", "SRD", "597"));
        allList.add(new Country("Swaziland", "SZL", "268"));
        allList.add(new Country("Sweden", "SEK", "46"));
        allList.add(new Country("Switzerland", "CHF", "41"));
        allList.add(new Country("Syria", "SYP", "963"));
        allList.add(new Country("Taiwan", "TWD", "886"));
        allList.add(new Country("Tajikistan", "TJS", "992"));
        allList.add(new Country("Tanzania", "TZS", "255"));
        allList.add(new Country("Thailand", "THB", "66"));
        allList.add(new Country("Togo", "XOF", "228"));
        allList.add(new Country("Tokelau", "NZD", "690"));
        allList.add(new Country("Tonga", "TOP", "676"));
        allList.add(new Country("Trinidad And Tobago", "TTD", "1868"));
        allList.add(new Country("Tunisia", "TND", "216"));
        allList.add(new Country("Turkey", "TRY", "90"));
        allList.add(new Country("Turkmenistan", "TMT", "993"));
        allList.add(new Country("Tuvalu", "AUD", "688"));
        allList.add(new Country("Uganda", "UGX", "256"));
        allList.add(new Country("Ukraine", "UAH", "380"));
        allList.add(new Country("United Arab Emirates", "AED", "971"));
        allList.add(new Country("United Kingdom", "GBP", "44"));
        // Its flag name matches the display name; prefix "1" is also Canada's, which comes first
        // in the table.
        allList.add(new Country("United States", "USD", "1","United States"));
        allList.add(new Country("Uruguay", "UYU", "598"));
        allList.add(new Country("Uzbekistan", "UZS", "998"));
        allList.add(new Country("Vanuatu", "VUV", "678"));
        allList.add(new Country("Vatican City State", "EUR", "379", "vatican"));
        allList.add(new Country("Venezuela", "VEF", "58"));
        allList.add(new Country("Vietnam", "VND", "84"));
        allList.add(new Country("Wallis And Futuna Islands", "XPF", "681","Wallis and Futuna"));
        allList.add(new Country("Yemen", "YER", "967"));
        allList.add(new Country("Zambia", "ZMW", "260"));
        allList.add(new Country("Zimbabwe", "ZWL", "263"));
        // Publishes the finished table in one assignment, replacing any earlier list and its
        // entries.
        Country.allList = allList;
        return Country.allList;
    }


    /**
     * Returns the raw stored prefix with no plus sign, for example "880".
     */
    public String getPrefix() {
        return phoneNumberPrefix;
    }

    public String getCountryName() {
        return countryName;
    }

    /**
     * One-way switch; there is no setter to clear it, and a rebuild of the table resets all
     * entries to their built-in flags.
     */
    public void setHasOffer() {
        hasOffer = true;
    }

    public boolean hasOffer() {
        return hasOffer;
    }

    public String getCurrancy() {
        return currancy;
    }

    /**
     * Null for entries built without a flag name, so callers must handle null.
     */
    public String getFlag_name() {
        return flag_name;
    }

    /**
     * Strips one leading plus sign, then returns the currency of the first entry whose prefix
     * equals the rest exactly. Example: "+880" becomes "880", which matches Bangladesh and returns
     * "BDT". An input with more digits, such as a full number, matches nothing and falls through
     * to the default; null input throws.
     */
    public String getCurrencyFromCountryCode(String digit) {
        // Removes only a single plus sign; surrounding spaces are kept, so " 880" matches nothing.
        if (digit.startsWith("+"))
            digit = digit.substring(1);
        for (int i = 0; i < allList.size(); i++) {
            Country p = allList.get(i);
            if (p.getPrefix().equals(digit)) {
                return p.getCurrancy();
            }
        }
        // On no match the default is the same code as the Bangladesh entry, so a miss and a
        // Bangladesh hit give the same result.
        return "BDT";
    }

    /**
     * Needs the input to be exactly a prefix after removing an optional plus sign; a full number
     * such as "8801711000000" matches no entry and yields the empty string. Where prefixes are
     * shared, the earlier entry's name is returned, as with "1" giving "Canada".
     */
    public String getCountryNameFromNumber(String digit) {
        if (digit.startsWith("+"))
            digit = digit.substring(1);
        for (int i = 0; i < allList.size(); i++) {
            Country p = allList.get(i);
            if (p.getPrefix().equals(digit)) {
                return p.getCountryName();
            }
        }
        // Empty string rather than null on a miss, unlike getCountryNamefromCode.
        return "";
    }

    /**
     * Trims both the input and each stored prefix before the exact comparison, but does not remove
     * a plus sign, so "+880" gives null while " 880 " gives "Bangladesh". Null input throws
     * NullPointerException at the trim.
     */
    public String getCountryNamefromCode(String countryCode) {
        final String code = countryCode.trim();
        for (int i = 0; i < allList.size(); i++) {
            Country p = allList.get(i);
            if (code.equals(p.getPrefix().trim())) {
                return p.getCountryName();
            }
        }
        // Callers must check for null; this is the only lookup that signals a miss with null.
        return null;
    }

    /**
     * Matches a whole display name, ignoring case and surrounding spaces, and returns its 0-based
     * index in allList. Example: "  bangladesh " becomes "bangladesh", which matches at index 16.
     * A partial name such as "Bangla" gives -1.
     */
    public int getPositionFromName(String name) {
        // -1 remains the result when the list is empty or nothing matches.
        int pos = -1;
        for (int i = 0; i < allList.size(); i++) {
            if (allList.get(i).getCountryName().toLowerCase().trim().equals(name.toLowerCase().trim())) {
                pos = i;
                // Stops at the first match, so if two entries had the same name the lower index
                // would be returned.
                break;
            }
        }
        // The index is only meaningful against the current allList; after a rebuild by getAll the
        // order is the same, so it stays valid for that table.
        return pos;
    }

    /**
     * Appends to the caller's list rather than replacing it, so calling it twice on the same list
     * doubles every entry; allList is not changed. Unlike getAll, it has no Serbia entry and adds
     * a Yugoslavia entry with prefix 38, so its indices do not line up with those of allList for
     * some entries.
     */
    public static void addCountry(ArrayList<Country> allList) {
        // Same offer flags as in getAll: only these first four entries start with hasOffer true.
        allList.add(new Country("Afghanistan", "AFN", "93", true));//1
        allList.add(new Country("Albania", "ALL", "355", true));//2
        allList.add(new Country("Algeria", "DZD", "213", true));//3
        allList.add(new Country("American Samoa", "USD", "1684", true));//4
        allList.add(new Country("Andorra", "EUR", "376"));//5
        allList.add(new Country("Angola", "AOA", "244"));//6
        allList.add(new Country("Anguilla", "XCD", "1264"));//7
        allList.add(new Country("Antigua and Barbuda", "XCD", "1268"));//8
        allList.add(new Country("Argentina", "ARS", "54"));//9
        allList.add(new Country("Armenia", "AMD", "374"));//10
        allList.add(new Country("Aruba", "AWG", "297"));//11
        allList.add(new Country("Australia", "AUD", "61"));//12
        allList.add(new Country("Austria", "EUR", "43"));//13
        allList.add(new Country("Azerbaijan", "AZN", "994"));//14
        allList.add(new Country("Bahamas", "BSD", "1242"));//15
        allList.add(new Country("Bahrain", "BHD", "973"));//16
        allList.add(new Country("Bangladesh", "BDT", "880"));//17
        allList.add(new Country("Barbados", "BBD", "1246"));//18
        allList.add(new Country("Belarus", "BYR", "375"));//19
        allList.add(new Country("Belgium", "EUR", "32"));//20
        allList
                .add(new Country("Belize", "BZD", "501"));//21
        allList.add(new Country("Benin", "XOF", "229"));//22
        allList.add(new Country("Bermuda", "BMD", "1441"));//23
        allList.add(new Country("Bhutan", "BTN", "975"));//24
        allList.add(new Country("Bolivia", "BOB", "591"));//25
        allList.add(new Country("Bosnia and Herzegovina", "BAM", "387"));//26
        allList.add(new Country("Botswana", "BWP", "267"));//27
        allList.add(new Country("Bouvet Island", "NOK", "47"));//28
        allList
                .add(new Country("Brazil", "BRL", "55"));//29
        allList.add(new Country("Brunei", "BND", "673"));//30
        allList.add(new Country("Bulgaria", "BGN", "359"));//31
        allList.add(new Country("Burkina Faso", "XOF", "226"));//32
        allList.add(new Country("Burundi", "BIF", "257"));//33
        allList.add(new Country("Cambodia", "KHR", "855"));//34
        allList.add(new Country("Cameroon", "XAF", "237"));//35
        allList.add(new Country("Canada", "CAD", "1"));//36
        allList.add(new Country("Cape Verde", "CVE", "238"));//37
        allList.add(new Country("Cayman Islands", "KYD", "1345"));//38
        allList.add(new Country("Central African Republic", "XAF", "236"));//39
        allList.add(new Country("Chad", "XAF", "235"));//40
        allList
                .add(new Country("Chile", "CLP", "56"));//41
        allList.add(new Country("Christmas Island", "AUD", "61"));//42
        allList.add(new Country("Cocos Islands", "AUD", "891","Cocos Islands"));//43
        allList.add(new Country("China", "CNY", "86"));//44
        allList.add(new Country("Colombia", "COP", "57"));//45
        allList.add(new Country("Comoros", "KMF", "269"));//46
        allList
                .add(new Country("Congo", "XAF", "242", "congo"));//47
        allList
        .add(new Country("Congo Democractic Republic", "CDF", "243", "congo"));//48
        allList.add(new Country("Cook Islands", "NZD", "682"));//49
        allList.add(new Country("Costa Rica", "CRC", "506"));//50
        allList.add(new Country("Cote DIvoire(IvoryCoast)", "XOF", "225", "cote divoire"));//51
        allList.add(new Country("Croatia(Hrvatska)", "HRK", "385", "Croatia"));//52
        allList.add(new Country("Cuba", "CUP", "53"));//53
        allList.add(new Country("Cyprus", "EUR", "357"));//54
        allList.add(new Country("Czech Republic", "CZK", "420"));//55
        allList.add(new Country("Denmark", "DKK", "45"));//56
        allList.add(new Country("Djibouti", "DJF", "253"));//57
        allList.add(new Country("Dominica", "XCD", "1767"));//58
        allList.add(new Country("Dominican Republic", "DOP", "1809"));//59
        allList.add(new Country("Egypt", "EGP", "20"));//60
        allList.add(new Country("Equatorial Guinea", "XAF", "240"));//61
        allList.add(new Country("Eritrea", "ERN", "291"));//62
        allList.add(new Country("Estonia", "EUR", "372"));//63
        allList.add(new Country("Ethiopia", "ETB", "251"));//64
        allList.add(new Country("Falkland Islands(IslasMalvinas)", "FKP", "500", "Falkland Islands"));//65
        allList.add(new Country("Faroe Islands", "DKK", "298"));//66
        allList.add(new Country("FijiIslands", "FJD", "679", "fiji"));//67
        allList.add(new Country("French Southern territories", "EUR", "262"));
        allList
                .add(new Country("Finland", "EUR", "358"));
        allList.add(new Country("France", "EUR", "33"));
        allList.add(new Country("French Guiana", "EUR", "594"));
        allList.add(new Country("French Polynesia", "XPF", "689"));
        allList
                .add(new Country("Gabon", "XAF", "241"));
        allList.add(new Country("Gambia", "GMD", "220"));
        allList.add(new Country("Georgia", "GEL", "995"));
        allList.add(new Country("Germany", "EUR", "49"));
        allList.add(new Country("Ghana", "GHS", "233"));
        allList.add(new Country("Gibraltar", "GIP", "350"));
        allList.add(new Country("Greece", "EUR", "30"));
        allList.add(new Country("Greenland", "DKK", "299"));
        allList.add(new Country("Grenada", "XCD", "1473"));
        allList.add(new Country("Guadeloupe", "EUR", "590"));
        allList.add(new Country("Guam", "USD", "1671"));
        allList.add(new Country("Guatemala", "GTQ", "502"));
        allList.add(new Country("Guinea", "GNF", "224"));
        allList.add(new Country("Guinea-Bissau", "XOF", "245", "GuineaBissau"));
        allList.add(new Country("Guyana", "GYD", "592"));
        allList.add(new Country("Haiti", "HTG", "509"));
        allList.add(new Country("Honduras", "HNL", "504"));
        allList.add(new Country("HongKong S.A.R.", "HKD", "852", "hong kong"));
        allList.add(new Country("Hungary", "HUF", "36"));
        allList.add(new Country("Iceland", "ISK", "354"));
        allList.add(new Country("India", "INR", "91"));
        allList.add(new Country("Indonesia", "IDR", "62"));
        allList.add(new Country("Iran", "IRR", "98"));
        allList.add(new Country("Iraq", "IQD", "964"));
        allList.add(new Country("Ireland", "EUR", "353"));
        allList.add(new Country("Israel", "ILS", "972"));
        allList.add(new Country("Italy", "EUR", "39"));
        allList.add(new Country("Jamaica", "JMD", "1876"));
        allList.add(new Country("Japan", "JPY", "81"));
        allList.add(new Country("Jordan", "JOD", "962"));
        allList.add(new Country("Kazakhstan", "KZT", "7"));
        allList.add(new Country("Kenya", "KES", "254"));
        allList.add(new Country("Kiribati", "AUD", "686"));
        allList.add(new Country("Korea North", "KPW", "850", "North Korea"));
        allList.add(new Country("Korea South", "KRW", "82", "South Korea"));
        allList.add(new Country("Kuwait", "KWD", "965"));
        allList.add(new Country("Kyrgyzstan", "KGS", "996"));
        allList.add(new Country("Laos", "LAK", "856"));
        allList.add(new Country("Latvia", "EUR", "371"));
        allList.add(new Country("Lebanon", "LBP", "961"));
        allList.add(new Country("Lesotho", "ZAR", "266"));
        allList.add(new Country("Liberia", "LRD", "231"));
        allList.add(new Country("Libya", "LYD", "218"));
        allList.add(new Country("Liechtenstein", "CHF", "423"));
        allList.add(new Country("Lithuania", "EUR", "370"));
        allList.add(new Country("Luxembourg", "EUR", "352"));
        allList.add(new Country("Macau S.A.R.", "MOP", "853", "Macao"));
        allList.add(new Country("Macedonia", "MKD", "389"));
        allList.add(new Country("Madagascar", "MGA", "261"));
        allList.add(new Country("Malawi", "MWK", "265"));
        allList.add(new Country("Malaysia", "MYR", "60"));
        allList.add(new Country("Maldives", "MVR", "960"));
        allList.add(new Country("Mali", "XOF", "223"));
        allList.add(new Country("Malta", "EUR", "356"));
        allList.add(new Country("Martinique", "EUR", "596"));
        allList.add(new Country("Mauritania", "MRO", "222"));
        allList.add(new Country("Mauritius", "MUR", "230"));
        allList.add(new Country("Mayotte", "EUR", "269"));
        allList.add(new Country("Mexico", "MXN", "52"));
        allList.add(new Country("Moldova", "MDL", "373"));
        allList.add(new Country("Monaco", "EUR", "377"));
        allList.add(new Country("Mongolia", "MNT", "976"));
        allList.add(new Country("Montserrat", "XCD", "1664"));
        allList.add(new Country("Morocco", "MAD", "212"));
        allList.add(new Country("Mozambique", "MZN", "258"));
        allList.add(new Country("Myanmar", "MMK", "95"));
        allList.add(new Country("Namibia", "NAD", "264"));
        allList.add(new Country("Nauru", "AUD", "674"));
        allList.add(new Country("Nepal", "NPR", "977"));
        allList.add(new Country("Netherlands", "EUR", "31"));
        allList.add(new Country("Netherlands Antilles", "ANG", "599", "Netherlands Antillies"));
        allList.add(new Country("New Caledonia", "XPF", "687"));
        allList.add(new Country("New Zealand", "NZD", "64"));
        allList.add(new Country("Nicaragua", "NIO", "505"));
        allList.add(new Country("Niger", "XOF", "227"));
        allList.add(new Country("Nigeria", "NGN", "234"));
        allList.add(new Country("Niue", "NZD", "683"));
        allList.add(new Country("Norfolk Island", "AUD", "672"));
        allList.add(new Country("Norway", "NOK", "47"));
        allList.add(new Country("Oman", "OMR", "968"));
        allList.add(new Country("Pakistan", "PKR", "92"));
        allList.add(new Country("Panama", "PAB", "507"));
        allList.add(new Country("Papua New Guinea", "PGK", "675"));
        allList.add(new Country("Paraguay", "PYG", "595"));
        allList.add(new Country("Peru", "PEN", "51"));
        allList.add(new Country("Philippines", "PHP", "63"));
        allList.add(new Country("Pitcairn Island", "NZD", "870"));
        allList.add(new Country("Poland", "PLN", "48"));
        allList.add(new Country("Portugal", "EUR", "351"));
        allList.add(new Country("Qatar", "QAR", "974"));
        allList.add(new Country("Reunion", "EUR", "262"));
        allList.add(new Country("Romania", "RON", "40"));
        allList.add(new Country("Russia", "RUB", "7"));
        allList.add(new Country("Rwanda", "RWF", "250"));
        allList.add(new Country("Saint Helena", "SHP", "290"));
        allList.add(new Country("Saint Kitts And Nevis", "XCD", "1869"));
        allList.add(new Country("Saint Lucia", "XCD", "1758"));
        allList.add(new Country("Saint Pierreand and Miquelon", "EUR", "508","saint pierre and miquelon"));
        allList.add(new Country("Saint Vincent And The Grenadines", "XCD", "1784"));
        allList.add(new Country("Samoa", "WST", "685"));
        allList.add(new Country("San Marino", "EUR", "378"));
        allList.add(new Country("Sao Tomeand Principe", "STD", "239"));
        allList.add(new Country("Saudi Arabia", "SAR", "966"));
        allList.add(new Country("Senegal", "XOF", "221"));
        // With no Serbia entry before this point, Seychelles and the entries after it sit one
        // index lower here than in getAll, up to Yemen.
        allList.add(new Country("Seychelles", "SCR", "248"));//177
        allList.add(new Country("Sierra Leone", "SLL", "232"));//178
        allList.add(new Country("Singapore", "SGD", "65"));//179
        allList.add(new Country("Slovakia", "EUR", "421"));//180
        allList.add(new Country("Slovenia", "EUR", "386"));//181
        allList.add(new Country("Solomon Islands", "SBD", "677"));//182
        allList.add(new Country("Somalia", "SOS", "252"));//183
        allList.add(new Country("South Africa", "ZAR", "27"));//184
        allList.add(new Country("South Georgia And The South Sandwich", "GBP", "500"));//185
        allList.add(new Country("Spain", "EUR", "34"));//186
        allList.add(new Country("SriLanka", "LKR", "94", "sri lanka"));//187
        allList.add(new Country("Sudan", "SDG", "249"));//188
        allList.add(new Country("Suriname", "SRD", "597"));//189
        allList.add(new Country("Swaziland", "SZL", "268"));//190
        allList.add(new Country("Sweden", "SEK", "46"));//191
        allList.add(new Country("Switzerland", "CHF", "41"));//192
        allList.add(new Country("Syria", "SYP", "963"));//193
        allList.add(new Country("Taiwan", "TWD", "886"));//194
        allList.add(new Country("Tajikistan", "TJS", "992"));//195
        allList.add(new Country("Tanzania", "TZS", "255"));//196
        allList.add(new Country("Thailand", "THB", "66"));//197
        allList.add(new Country("Togo", "XOF", "228"));//198
        allList.add(new Country("Tokelau", "NZD", "690"));//199
        allList.add(new Country("Tonga", "TOP", "676"));//200
        allList.add(new Country("Trinidad And Tobago", "TTD", "1868"));//201
        allList.add(new Country("Tunisia", "TND", "216"));//202
        allList.add(new Country("Turkey", "TRY", "90"));//203
        allList.add(new Country("Turkmenistan", "TMT", "993"));//204
        allList.add(new Country("Tuvalu", "AUD", "688"));//205
        allList.add(new Country("Uganda", "UGX", "256"));//206
        allList.add(new Country("Ukraine", "UAH", "380"));//207
        allList.add(new Country("United Arab Emirates", "AED", "971"));//208
        allList.add(new Country("United Kingdom", "GBP", "44"));//209
        allList.add(new Country("United States", "USD", "1","United States"));//210
        allList.add(new Country("Uruguay", "UYU", "598"));//211
        allList.add(new Country("Uzbekistan", "UZS", "998"));//212
        allList.add(new Country("Vanuatu", "VUV", "678"));//213
        allList.add(new Country("Vatican City State", "EUR", "379", "vatican"));//214
        allList.add(new Country("Venezuela", "VEF", "58"));//215
        allList.add(new Country("Vietnam", "VND", "84"));//216
        allList.add(new Country("Wallis And Futuna Islands", "XPF", "681","Wallis and Futuna"));//217
        allList.add(new Country("Yemen", "YER", "967"));//218
        // With this extra entry, Zambia and Zimbabwe return to the same indices they have in
        // getAll.
        allList.add(new Country("Yugoslavia", "EUR", "38"));
        allList.add(new Country("Zambia", "ZMW", "260"));
        allList.add(new Country("Zimbabwe", "ZWL", "263"));

    }

}
