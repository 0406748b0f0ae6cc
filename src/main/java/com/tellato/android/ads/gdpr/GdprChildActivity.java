/*
 * Shows a consent notice for child users that offers no choice: it stores non-personalized consent
 * as soon as it is created. It then shows the child policy text with tappable links. A single OK
 * button hides the layout, logs a consent event with the "event" extra as suffix, returns
 * RESULT_OK and finishes.
 */
package com.tellato.android.ads.gdpr;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tellato.android.cm_libs.R;
import com.tellato.android.common.tools.Anayltics;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class GdprChildActivity extends AppCompatActivity {



    RelativeLayout backgroundLayout;
    TextView privacyText;
    TextView gdprText;

    private List<AdProvider> adNetworks;
    private LinearLayout linearLayout;
    private int count = 0;
    /**
     * Suffix for the consent event, replaced by the "event" extra when present; a launch with
     * "_from_icon_click" logs "YES_from_icon_click".
     */
    private String bundleEvent = "_from_start_click";

    /**
     * Only the OK button is wired, so this is the only path that sets a result.
     */
    private void initButtons(){
        findViewById(R.id.okButtonChild).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundLayout.setVisibility(View.GONE);
                GdprChildActivity.this.setResult(Activity.RESULT_OK);
                Anayltics.logGdprConsent("YES" + bundleEvent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr_child);

        // Children always get non-personalized ads
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // Set on creation rather than on OK, so the status holds even if the screen is left
        // without tapping OK.
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);

        backgroundLayout = findViewById(R.id.backgroundLayoutChild);
        privacyText = findViewById(R.id.privacyTextChild);
        gdprText = findViewById(R.id.gdprTextChild);

        initButtons();

        Bundle bundle = getIntent().getExtras();
        // A present key with a null value makes the suffix null, and the event string then ends in
        // "null".
        if (bundle != null && bundle.containsKey("event")){
            bundleEvent = bundle.getString("event");
        }

        Anayltics.logEnterGDPRView(this);

        // The child policy is HTML, and LinkMovementMethod makes its links tappable.
        privacyText.setText(Html.fromHtml(getResources().getString(R.string.policy_child)));
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's name to Firebase Analytics on every resume.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "GdprChildScreen", "GdprChildScreen");
    }


}
