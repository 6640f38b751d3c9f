package com.daldeza.ringtones;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Starts the app as its host does and prints what the screen shows: mvn test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Prints the toolbar title, then each row's title numbered from 1. It asserts nothing, so
        // it fails only if the launch itself fails.
        MainActivity activity = Phone.launch().get();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView list = activity.findViewById(R.id.myList);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.icon_title)).getText());
    }
}
