/*
 * Runs CrossPromoUtils end to end against LocalServer and prints each step. It shows whether cross
 * promotion applies to this app, the loaded apps with their list indexes, the dialog's app count,
 * the link a tap on the first row opens, and whether the dialog is still showing afterwards.
 */
package com.tellato.android.sb.cross_promo.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.LinearLayout;

import com.tellato.android.cm_libs.R;
import com.tellato.android.sb.cross_promo.CrossPromoApp;
import com.tellato.android.sb.cross_promo.CrossPromoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.LocalServer;

/**
 * Example: CrossPromoUtils loads the cross-promoted apps from the local server (its loadCrossPromo callable),
 * shows them in its dialog, and a tap opens the app's store link.
 * Run: mvn -q test -Dtest=CrossPromoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoExample {

    @Test
    public void run() throws Exception {
        LocalServer server = LocalServer.start();
        server.pointSettingsHere();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("cross promotion on for this app: " + CrossPromoUtils.isSmoothBytesApp(activity));
        CrossPromoUtils.initCrossPromoDataSB(activity);
        // Waits at most 500 × 20 ms ≈ 10 s, idling the main looper, and stops as soon as the list
        // is non-empty.
        for (int i = 0; i < 500 && CrossPromoUtils.getCrossPromoList(activity).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (CrossPromoApp app : CrossPromoUtils.getCrossPromoList(activity)) {
            System.out.println("  " + app.getApp_title() + " (" + app.getPackageName() + "), list index " + app.getListIndex());
        }

        CrossPromoUtils.showCrossPromoView(activity);
        // Lets the dialog's pending main-looper work run before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout apps = dialog.findViewById(R.id.crosspromoLayout);
        System.out.println("dialog showing: " + dialog.isShowing() + ", " + apps.getChildCount() + " apps");
        apps.getChildAt(0).performClick();
        System.out.println("tap on the first: opens " + shadowOf(activity).getNextStartedActivity().getDataString());
        System.out.println("dialog showing: " + dialog.isShowing());
        server.stop();
    }
}
