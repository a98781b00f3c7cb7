package com.example.FC_CashDesk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutStoredKeyTheLinkScreenShows() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.GetUser).getVisibility());
        WebView status = activity.findViewById(R.id.termStatus);
        assertEquals("file:///android_asset/connecting.html", shadowOf(status).getLastLoadedUrl());
    }
}
