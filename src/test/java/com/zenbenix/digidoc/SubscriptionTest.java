/*
 * Exercises NewHome's subscription flow against the billing server that TestSupport.billing runs,
 * with tasks run inline so each click completes before the next assert. Tests enter a number and
 * email in the payment popup and verify the PIN the server reports having sent. They then check
 * the row dbHelper stores, the server's status for that subscriber id and the Please Await dialog.
 * Stored subscriptions are seeded through dbHelper or TestSupport.storedSubscription before
 * launch.
 */
package com.zenbenix.digidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import com.zenbenix.digidoc.activities.NewHome;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.billing();
        TestSupport.runTasksInline();
        // These statics outlive activities, so they are cleared before every test to keep earlier
        // values out.
        NewHome.uSub = NewHome.uTel = NewHome.uRef = NewHome.uEmail = null;
    }

    @Test
    public void firstStartSubscribesMobitelNumberUntilChargeIsPending() throws Exception {
        TestSupport.launch();
        AlertDialog popup = showing();
        // Submitting with an empty number only toasts, and the popup stays.
        click(popup, R.id.tvSubmit);
        assertEquals("Please enter a valid mobile number", ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());

        AlertDialog pinPopup = requestPin("0711234567", "mobitel@example.com");
        // pinSentTo gives the PIN the server sent to the normalised tel, showing that 0711234567
        // became tel:94711234567.
        verify(pinPopup, TestSupport.billing().pinSentTo("tel:94711234567"));
        assertSubscribed("tel:94711234567", "mobitel@example.com");
        // Only the Mobitel status check toasts the statusDetail after its dialog.
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartSubscribesOtherOperatorNumberUntilChargeIsPending() throws Exception {
        TestSupport.launch();
        AlertDialog pinPopup = requestPin("+94 77 123 4567", "other@example.com");
        // A wrong PIN is refused with a toast, and the popup stays for another try.
        verify(pinPopup, "not the PIN");
        assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(pinPopup.isShowing());

        verify(pinPopup, TestSupport.billing().pinSentTo("tel:94771234567"));
        assertSubscribed("tel:94771234567", "other@example.com");
        // The Invalid PIN toast is the only one: a number isMobitel rejects gets no Success toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void laterStartWithStoredMobitelSubscriptionAwaitsPaymentUntilPaid() throws Exception {
        String subscriberId = TestSupport.storedSubscription("tel:94701234567");
        TestSupport.launch();
        assertAwaitingPayment();

        // Cleared so the uSub check below can only see a value set by the second launch.
        NewHome.uSub = null;
        // Once the server records payment, the next launch shows no dialog and sets uSub to SUB.
        TestSupport.billing().markPaid(subscriberId);
        TestSupport.launch();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("SUB", NewHome.uSub);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numberRuleNamesSubscribersAndTellsMobitelFromOthers() {
        // Local, bare, country-coded and spaced international forms all normalise to the same tel.
        for (String number : new String[]{"0711234567", "711234567", "94711234567", "+94 71 123 4567"}) {
            assertEquals(number, "tel:94711234567", PinSubHelp.toSubscriberTel(number));
        }
        // Rejected inputs: empty, a 011 number, a number one digit short, one a digit over, and +
        // followed by 0.
        for (String number : new String[]{"", "0112345678", "071123456", "07112345678", "+0711234567"}) {
            assertEquals(number, null, PinSubHelp.toSubscriberTel(number));
        }
        // Prefixes 70 and 71 pass isMobitel; 72 and 77 don't.
        assertTrue(PinSubHelp.isMobitel("tel:94701234567"));
        assertTrue(PinSubHelp.isMobitel("tel:94711234567"));
        assertFalse(PinSubHelp.isMobitel("tel:94721234567"));
        assertFalse(PinSubHelp.isMobitel("tel:94771234567"));
    }

    @Test
    public void laterStartWithUnknownSubscriberIdAsksMobitelToSubscribeAgainAndTellsOthers() throws Exception {
        dbHelper db = new dbHelper(RuntimeEnvironment.getApplication());
        // Seeds a subscriber id the server doesn't know.
        db.insertData("tel:94711234567", "sub:unknown");
        TestSupport.launch();
        AlertDialog unsubscribed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unsubscribed.isShowing());
        assertEquals("You are unsubscribed our service. please subscribe again..",
                shadowOf(unsubscribed).getMessage().toString());
        unsubscribed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Confirming the dialog reopens the payment popup with its number field.
        assertNotNull(showing().findViewById(R.id.edtTel));

        db.insertData("tel:94771234567", "sub:unknown");
        TestSupport.launch();
        // For a number isMobitel rejects, an unknown id gets only a toast and no dialog.
        assertEquals("Subscriber not found", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreachableServerGivesErrorToast() throws Exception {
        String apiUrl = System.getProperty("billing.api_url");
        // Binding port 0 gets a free loopback port, and closing it leaves a port with no listener,
        // so every request fails.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int closedPort = socket.getLocalPort();
        socket.close();
        System.setProperty("billing.api_url", "http://127.0.0.1:" + closedPort + "/");
        try {
            TestSupport.launch();
            AlertDialog popup = showing();
            type(popup, R.id.edtTel, "0771234567");
            click(popup, R.id.tvSubmit);
            assertEquals("Error..!! Please try again..", ShadowToast.getTextOfLatestToast());
            assertTrue(popup.isShowing());

            new dbHelper(RuntimeEnvironment.getApplication()).insertData("tel:94711234567", "sub:any");
            TestSupport.launch();
            // Two toasts in all: one from the submit and one from the status check at this launch.
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals("Error..!! Please try again..", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restores the property so that later tests reach the server again.
            System.setProperty("billing.api_url", apiUrl);
        }
    }

    /** Submits number and email in the payment popup showing; returns the PIN popup it opens. */
    private static AlertDialog requestPin(String number, String email) {
        AlertDialog popup = showing();
        type(popup, R.id.edtTel, number);
        type(popup, R.id.edtEmail, email);
        click(popup, R.id.tvSubmit);
        // A valid number closes the payment popup and opens the PIN popup.
        assertFalse(popup.isShowing());
        AlertDialog pinPopup = showing();
        assertNotNull(pinPopup.findViewById(R.id.edtPin));
        return pinPopup;
    }

    private static void verify(AlertDialog pinPopup, String pin) {
        type(pinPopup, R.id.edtPin, pin);
        click(pinPopup, R.id.tvVerify);
    }

    /** tel stored with a subscriber id the server knows, the payment recorded, the charge pending. */
    private static void assertSubscribed(String tel, String email) throws Exception {
        // Exactly one row must exist; column 1 holds the tel and column 2 the subscriber id.
        Cursor row = new dbHelper(RuntimeEnvironment.getApplication()).getAllData();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(tel, row.getString(1));
        // Asks the server directly, not through the activity, for the subscription status and
        // whether the email is known.
        OkHTTPClient client = new OkHTTPClient();
        assertEquals("INITIAL CHARGING PENDING",
                new JSONObject(client.CheckSubcriberid(row.getString(2))).getString("subscriptionStatus"));
        assertTrue(new JSONObject(client.checkEmailAlredyExist(email)).getBoolean("exists"));
        assertAwaitingPayment();
    }

    private static void assertAwaitingPayment() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please Await...", shadowOf(dialog).getTitle().toString());
    }

    private static AlertDialog showing() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void click(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling after each click lets the inline tasks' results reach the UI before any assert.
        TestSupport.idle();
    }
}
