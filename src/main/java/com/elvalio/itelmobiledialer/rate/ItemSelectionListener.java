/*
 * Selection callback with two overloads: a position with an item name, or one int code.
 */
package com.elvalio.itelmobiledialer.rate;

public interface ItemSelectionListener {

    void onItemSelected(int position, String itemName);
    void onItemSelected(int codeToImage);
}
