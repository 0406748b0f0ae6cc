/*
 * Covers the consent screens and GdprHelper. The adult screen stores personalized or
 * non-personalized consent on yes or no and finishes with RESULT_OK. Its details link swaps to a
 * second layout with one button per ad provider from the consent.adProviders property, each
 * opening the provider's page, and back swaps again without finishing. The child screen stores
 * non-personalized consent as soon as it starts. GdprHelper is checked for the consent update from
 * a local stub server, for adding its icon at most once and not when consent.inEea is false, for
 * the icon's click target, and for removal.
 */
package com.tellato.android.ads.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.tellato.android.cm_libs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class GdprActivityTest {

    @After
    public void clearSettings() {
        // System properties outlive a test, so both overrides are cleared after each one.
        System.clearProperty("consent.adProviders");
        System.clearProperty("consent.inEea");
    }

    /**
     * Shared by the yes and no checks: each click gets a fresh activity, and every consent button
     * must end the screen with RESULT_OK.
     */
    private GdprActivity clickOn(int buttonId) {
        GdprActivity activity = Robolectric.buildActivity(GdprActivity.class).setup().get();
        activity.findViewById(buttonId).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void yesAndNoStoreTheConsentAndReturnOk() {
        // Consent is read back through ConsentInformation for the activity, so the second click
        // overwrites what the first stored.
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(clickOn(R.id.yesButton)).getConsentStatus());
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(clickOn(R.id.noButton)).getConsentStatus());
    }

    @Test
    public void detailsLinkShowsOneButtonPerProviderAndBackReturns() {
        // Entries are separated by ';' and each holds a name and a URL split by '|'; two entries
        // here give the two buttons checked below.
        System.setProperty("consent.adProviders", "Google|https://policies.google.com/technologies/partner-sites;"
                + "AppLovin|https://www.applovin.com/privacy/");
        GdprActivity activity = Robolectric.buildActivity(GdprActivity.class).setup().get();
        View mainLayout = activity.findViewById(R.id.mainLayout);
        View secondLayout = activity.findViewById(R.id.secondLayout);

        TextView gdprText = activity.findViewById(R.id.gdprText);
        Spanned text = (Spanned) gdprText.getText();
        // Takes the first clickable span in the text; the words it covers are checked before it is
        // clicked.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("how our ad partners collect and use data",
                text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // Invoking the span swaps the layouts, hiding the main one and showing the provider list.
        link.onClick(gdprText);
        assertEquals(View.GONE, mainLayout.getVisibility());
        assertEquals(View.VISIBLE, secondLayout.getVisibility());

        List<Button> buttons = new ArrayList<>();
        // Buttons sit in rows inside buttonsLayout, so both levels are walked; their order follows
        // the property, which makes index 1 the second provider.
        ViewGroup rows = activity.findViewById(R.id.buttonsLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                buttons.add((Button) row.getChildAt(j));
            }
        }
        assertEquals(2, buttons.size());
        assertEquals("AppLovin", buttons.get(1).getText().toString());
        buttons.get(1).performClick();
        // The click starts an ACTION_VIEW intent for that provider's URL instead of changing
        // screens inside the activity.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.applovin.com/privacy/", browser.getDataString());

        activity.findViewById(R.id.backButton).performClick();
        assertEquals(View.VISIBLE, mainLayout.getVisibility());
        assertEquals(View.GONE, secondLayout.getVisibility());
        // Back only swaps the layouts again, and the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void childScreenStoresNonPersonalizedAndOkReturns() {
        GdprChildActivity activity = Robolectric.buildActivity(GdprChildActivity.class).setup().get();
        // Consent is already stored after setup, before any click.
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        activity.findViewById(R.id.okButtonChild).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helperUpdatesConsentAndAddsTheIconOnlyInTheEea() {
        // updateConsentStatus fetches over the network, so this test starts its own server and
        // stops it once the callback has run.
        LocalServer server = LocalServer.start();
        server.pointSettingsHere();
        final ConsentStatus[] updated = new ConsentStatus[1];
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GdprHelper.updateConsentStatus(activity, new GdprHelper.OnRequestConsentCallback() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                updated[0] = consentStatus;
            }

            @Override
            public void onFailedToUpdateConsentInfo(String error) {
            }
        });
        // The callback arrives through the main looper, so updated[0] stays null until the looper
        // is drained.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        // The stub server's answer leaves the status UNKNOWN.
        assertEquals(ConsentStatus.UNKNOWN, updated[0]);

        ViewGroup content = activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        // With consent.inEea unset, this activity counts as inside the EEA, so the icon is
        // allowed.
        assertTrue(GdprHelper.isEEATeritory(activity));
        GdprHelper.addGdprIcon(activity);
        // Added twice, yet the count grows by one, so a second call leaves the existing icon in
        // place.
        GdprHelper.addGdprIcon(activity);
        assertEquals(views + 1, content.getChildCount());
        activity.findViewById(R.id.rodo_icon).performClick();
        Intent gdpr = shadowOf(activity).getNextStartedActivity();
        assertEquals(GdprActivity.class.getName(), gdpr.getComponent().getClassName());
        // The started intent targets GdprActivity and carries an event extra naming the icon click
        // as its source.
        assertEquals("_from_icon_click", gdpr.getStringExtra("event"));
        GdprHelper.removeGdprIcon(activity);
        assertNull(content.findViewById(R.id.icon_view));

        // Overrides the territory check; with false, addGdprIcon adds nothing.
        System.setProperty("consent.inEea", "false");
        assertFalse(GdprHelper.isEEATeritory(activity));
        GdprHelper.addGdprIcon(activity);
        assertNull(content.findViewById(R.id.icon_view));
    }
}
