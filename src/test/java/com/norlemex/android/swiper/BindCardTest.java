/*
 * Binds a card to the logged-in merchant's own account. It copies the login intent with open4Self
 * set to true and swipingCard set to false, then waits for the server to fill in the ID number.
 * Next it enters a card number and mobile, submits, and polls for the next started activity.
 * Success means the success screen was started and the server's card list for the user grew by
 * exactly one.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The merchant binds a card of his own; the server keeps it and the success page
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BindCardTest {

    @Test
    public void ownCardIsBound() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        // The count is taken before the form opens, so the final check measures this bind alone.
        final int before = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).cards.size();
        // Copying the login intent keeps its extras alongside the two new flags.
        Intent own = new Intent(loggedIn).putExtra("open4Self", true).putExtra("swipingCard", false);
        final Activity form = AppTestSupport.open("com.norlemex.android.swiper.CardOpenActivity", own);
        // The form is filled only once the server's ID number has arrived in it.
        AppTestSupport.waitFor("the ID number from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) form.findViewById(R.id.id_num)).getText().length() > 0;
            }
        });
        ((TextView) form.findViewById(R.id.cardnum)).setText("6222020200112233445");
        ((TextView) form.findViewById(R.id.mobile)).setText("13800000000");
        form.findViewById(R.id.primary_submit).performClick();
        // A one-element array lets the anonymous Callable hand the intent back out, since the
        // locals it captures must be final.
        final Intent[] next = new Intent[1];
        AppTestSupport.waitFor("the success page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Robolectric removes an intent from its queue when returning it, so the first
                // non-null one is kept here rather than fetched again later.
                next[0] = shadowOf(form).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals("com.norlemex.android.swiper.CardOpenSuccessActivity", next[0].getComponent().getClassName());
        assertEquals(before + 1, AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).cards.size());
    }
}
