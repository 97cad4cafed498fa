package com.elvalio.itelmobiledialer.dialogues;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ivoipe.tikki.R;

import java.util.ArrayList;

/**
 * Asks which of the SIM cards' numbers to use. The caller's list starts with an empty entry,
 * which stands for typing another number. Returns the action and the picked number.
 */
public class ConfirmDialogue extends ListActivity {

    private String action;
    private ArrayList<String> numbers;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        action = getIntent().getStringExtra("Action");
        // The caller must send the "ListOfNumbers" bundle. Without it this line throws before any
        // row is shown.
        numbers = (ArrayList<String>) getIntent().getBundleExtra("ListOfNumbers").getSerializable("PhoneList");
        ArrayList<String> labels = new ArrayList<String>();
        for (String number : numbers) {
            // Only the label changes. numbers still holds the empty string, so the result carries
            // it.
            labels.add(number.length() == 0 ? getString(R.string.other_number) : number);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent result = new Intent();
        result.putExtra("Return Action", action);
        // labels and numbers share positions, so the tapped row maps straight to its number. An
        // empty string means typing another number.
        result.putExtra("NumberPicked", numbers.get(position));
        setResult(RESULT_OK, result);
        finish();
    }
}
