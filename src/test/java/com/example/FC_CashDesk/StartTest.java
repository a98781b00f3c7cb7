/*
 * Checks that a first launch with no stored key shows the link screen while the status view loads
 * the local connecting page.
 */
package com.example.FC_CashDesk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void withoutStoredKeyTheLinkScreenShows() {
        launch();
        assertEquals(true, shown(R.id.GetUser));
        WebView status = activity.findViewById(R.id.termStatus);
        assertEquals("file:///android_asset/connecting.html", shadowOf(status).getLastLoadedUrl());
    }
}
