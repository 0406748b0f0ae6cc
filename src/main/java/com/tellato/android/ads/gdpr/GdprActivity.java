/*
 * Shows the ad consent screen and records the user's choice of personalized or non-personalized
 * ads through the Google consent SDK, then finishes with RESULT_OK. onCreate binds the views,
 * wires the buttons and reads an optional "event" extra. That extra becomes the suffix of the
 * analytics consent events. It then fills the texts and builds a grid of ad provider buttons,
 * three per row, each opening that provider's privacy policy. Two panes share the screen:
 * mainLayout holds the consent text and secondLayout holds the details. A clickable span in the
 * consent text switches to the details pane, and the back key or back button switches back.
 */
package com.tellato.android.ads.gdpr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.tellato.android.cm_libs.R;
import com.tellato.android.common.tools.Anayltics;
import com.tellato.gallery_library.helpers.PublicGalleryTools;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class GdprActivity extends AppCompatActivity {



    /**
     * View fields are bound in onCreate and stay null until then; the click listeners read
     * backgroundLayout only when tapped, after binding.
     */
    RelativeLayout backgroundLayout;
    RelativeLayout mainLayout;
    RelativeLayout secondLayout;
    LinearLayout buttonsLayout;
    TextView privacyText;
    TextView privacyText2;
    TextView gdprText;

    /**
     * Provider list taken from the consent SDK in onCreate; an empty list simply adds no rows.
     */
    private List<AdProvider> adNetworks;
    /**
     * Row currently being filled; a new one replaces it every third provider.
     */
    private LinearLayout linearLayout;
    /**
     * Number of provider buttons added so far; count % 3 decides when a new row starts.
     */
    private int count = 0;
    /**
     * Appended to "YES" or "NO" in the consent event; launched from the GDPR icon it becomes
     * "_from_icon_click", so a yes logs "YES_from_icon_click".
     */
    private String bundleEvent = "_from_start_click";

    /**
     * Must run after setContentView, because it looks the three buttons up by id.
     */
    private void initButtons(){
        findViewById(R.id.yesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(GdprActivity.this);
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                backgroundLayout.setVisibility(View.GONE);
                // Both choices return the same RESULT_OK, so a caller can only tell them apart by
                // reading the consent status afterwards.
                GdprActivity.this.setResult(Activity.RESULT_OK);
                Anayltics.logGdprConsent("YES" + bundleEvent);
                finish();
            }
        });

        findViewById(R.id.noButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(GdprActivity.this);
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                backgroundLayout.setVisibility(View.GONE);
                GdprActivity.this.setResult(Activity.RESULT_OK);
                Anayltics.logGdprConsent("NO" + bundleEvent);
                finish();
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to onBackPressed, so it does nothing on the main pane and returns from
                // the details pane.
                onBackPressed();
            }
        });
    }

    private void setGPRDText(){
        // The span offsets below count characters of the rendered text, not of the raw HTML
        // resource; if the rendered text is shorter than 196 characters, setSpan throws
        // IndexOutOfBoundsException.
        SpannableString spanString = new SpannableString(Html.fromHtml(getResources().getString(R.string.gdpr_text)));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Tapping the span swaps panes in place; onBackPressed reverses exactly this swap.
                mainLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);
            }
        };

        // Fixed character range of the text that opens the details screen
        spanString.setSpan(clickableSpan, 156, 196, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        gdprText.setText(spanString);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        gdprText.setMovementMethod(LinkMovementMethod.getInstance());
        // The clickable span is drawn in the link color, so this colors the tappable phrase.
        gdprText.setLinkTextColor(getResources().getColor(R.color.gdpr_text_color));

    }

    // Back only returns from the details screen; the consent screen itself can't be dismissed
    @Override
    public void onBackPressed() {
        if (secondLayout.getVisibility() == View.VISIBLE){
            secondLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);

        backgroundLayout = findViewById(R.id.backgroundLayout);
        mainLayout = findViewById(R.id.mainLayout);
        secondLayout = findViewById(R.id.secondLayout);
        buttonsLayout = findViewById(R.id.buttonsLayout);
        privacyText = findViewById(R.id.privacyText);
        privacyText2 = findViewById(R.id.privacyText2);
        gdprText = findViewById(R.id.gdprText);

        // Listeners are attached right after inflation; their bodies touch backgroundLayout only
        // when clicked.
        initButtons();

        // The screen always opens on the consent pane, whatever the layout file sets.
        mainLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        // If the key is present but holds null, bundleEvent becomes null and a yes is logged as
        // "YESnull".
        if (bundle != null && bundle.containsKey("event")){
            bundleEvent = bundle.getString("event");
        }

        setGPRDText();

        Anayltics.logEnterGDPRView(this);

        // Both policy texts are HTML, and LinkMovementMethod makes their anchors tappable.
        privacyText.setText(Html.fromHtml(getResources().getString(R.string.policy)));
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        privacyText2.setText(Html.fromHtml(getResources().getString(R.string.gdpr_preferences_policy)));
        privacyText2.setMovementMethod(LinkMovementMethod.getInstance());


        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        adNetworks = consentInformation.getAdProviders();

        // One params object is shared by every button; with weight 1, the buttons in a row get
        // equal widths, and a lone button in the last row fills the whole row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(PublicGalleryTools.dpToPx(4), PublicGalleryTools.dpToPx(2), PublicGalleryTools.dpToPx(4), PublicGalleryTools.dpToPx(2));
        params.weight = 1;

        // Provider buttons are laid out three per row
        for (final AdProvider network : adNetworks){
            // With seven providers, counts 0, 3 and 6 start rows, giving rows of 3, 3 and 1.
            if (count % 3 == 0) {
                linearLayout = new LinearLayout(this);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER);
                buttonsLayout.addView(linearLayout);
            }


            Button button = new Button(this);
            button.setText(network.getName());
            button.setLayoutParams(params);
            button.setBackgroundResource(R.drawable.provider_button_background);
            // Clearing the default minimum height lets the text size and line settings decide the
            // button height.
            button.setMinHeight(0);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            button.setLines(2);
            button.setSingleLine(false);
            button.setTextColor(getResources().getColor(R.color.button_text_color));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent;
                    try {
                        // Opens the provider's policy in whatever app handles VIEW for that URL;
                        // with no such app, the catch shows a toast and reports to Crashlytics
                        // instead of crashing.
                        browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(network.getPrivacyPolicyUrlString()));
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(GdprActivity.this, " You don't have any browser to open web page", Toast.LENGTH_SHORT).show();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            });
            // linearLayout is never null here, because the first pass (count 0) always creates a
            // row.
            linearLayout.addView(button);
            count++;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name to Firebase Analytics on every resume, not only on the first
        // show.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "GdprScreen", "GdprScreen");
    }
}
