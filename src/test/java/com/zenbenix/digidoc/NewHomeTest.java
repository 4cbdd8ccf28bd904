/*
 * Checks the route from the paid-subscription start screen to the document scanner: no popup shows
 * at first, submitting the Document tile's popup starts HomeActivity, and that activity, built
 * from the intent, shows the app title in R.id.name.
 */
package com.zenbenix.digidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.zenbenix.digidoc.activities.HomeActivity;
import com.zenbenix.digidoc.activities.NewHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewHomeTest {

    @Test
    public void documentTileSubmitOpensHomeActivity() throws Exception {
        NewHome home = TestSupport.startBehindPaidSubscription();
        // A paid subscription leaves no popup showing before the tile is tapped.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        home.findViewById(R.id.lyDocumentScanner).performClick();
        TestSupport.idle();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.tvSubmit).performClick();
        TestSupport.idle();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from the started intent itself, so its extras reach it as they
        // would in the app.
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals("All In One Scanner", ((android.widget.TextView) homeActivity.findViewById(R.id.name)).getText().toString());
    }
}
