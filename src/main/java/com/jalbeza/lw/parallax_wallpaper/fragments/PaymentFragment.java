/*
 * Shows a paywall that offers a subscription or, for preview screens whose access argument is
 * "ad_reward", unlocking one wallpaper by watching a rewarded ad through AdsManager. The subscribe
 * button replaces this fragment's container with a SubscriptionFragment, whose callback puts a
 * fresh PaymentFragment back, and the open and close listeners are told of each swap. A reward
 * click saves the wallpaper name to Preferences, posts EventPictureRewardClicked and shows the ad;
 * on success an EventPictureRewardResult is posted, and this fragment's own subscriber stores an
 * unlocked flag for that name. Event bus registration lasts from onCreate to onDestroy.
 */
package com.jalbeza.lw.parallax_wallpaper.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.tellato.android.ads.ActionAdRewardListener;
import com.tellato.android.ads.AdsManager;
import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.events.EventPictureRewardClicked;
import com.jalbeza.lw.parallax_wallpaper.events.EventPictureRewardResult;
import com.jalbeza.lw.parallax_wallpaper.helpers.Analytics;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.jalbeza.lw.parallax_wallpaper.listeners.AdRewardActionListener;
import com.jalbeza.lw.parallax_wallpaper.listeners.ClickListener;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PaymentFragment extends Fragment {

    /**
     * Set in onAttach along with activity; adsManager is built only once it is non-null.
     */
    private Context context;
    private FragmentActivity activity;
    private AdsManager adsManager;
    /**
     * True when the arguments asked for an ad-reward unlock on a preview; onResume then rechecks
     * ad availability.
     */
    private boolean isLockedByAdrewards = false;
    private Button adRewardButton;
    /**
     * Both are null with the no-arg constructor, and the subscribe click calls them without a
     * check.
     */
    private ClickListener clickListenerOpen;
    private ClickListener clickListenerClose;

    public PaymentFragment() {
    }

    public PaymentFragment(ClickListener clickListenerOpen, ClickListener clickListenerClose) {
        this.clickListenerOpen = clickListenerOpen;
        this.clickListenerClose = clickListenerClose;
    }

    /**
     * If an ad is ready the button is enabled at once; otherwise it stays disabled until
     * AdsManager reports a load, and on failure it stays disabled showing "TRY LATER" until the
     * next check from onResume.
     */
    private void checkAdRewardAvailability(final Button adRewardButton){
        if (adsManager.checkAdRewardAvailability(getActivity())) {
            adRewardButton.setEnabled(true);
            adRewardButton.setText("WATCH AD");
        } else {
            adRewardButton.setEnabled(false);
            adRewardButton.setText("WAIT FOR AD..");
            adsManager.checkAdrewardsAvailableCallback(getActivity(), new AdsManager.AdRewardCallback() {
                @Override
                public void onLoaded() {
                    adRewardButton.setEnabled(true);
                    adRewardButton.setText("WATCH AD");
                }

                @Override
                public void onFailed() {
                    adRewardButton.setText("TRY LATER");
                }
            }, 3000);
        }
    }

    /**
     * Has three outcomes: no ad ready calls actionFailed at once, a shown ad that fails calls
     * actionStopped, and a granted reward calls actionSuccess; the context must be an Activity.
     */
    public void loadAdRewards(final AdRewardActionListener adRewardActionListener) {

        if (adsManager.checkAdRewardAvailability((Activity)context)) {
            adsManager.showAdReward((Activity)context,
                    new ActionAdRewardListener() {
                        @Override
                        public void startActionFailed() {
                            adRewardActionListener.actionStopped();
                        }

                        @Override
                        public void startActionSuccess(String s, int i) {
                            adRewardActionListener.actionSuccess();
                        }
                    });
        } else {
            adRewardActionListener.actionFailed();
        }
    }


    @Override
    public void onAttach(Context context) {
        // Assigned before super.onAttach; the host must be a FragmentActivity for the cast to
        // hold.
        activity = (FragmentActivity) context;
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering requires at least one @Subscribe method, which onMessageEvent provides;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        if (this.context != null) {
            adsManager = new AdsManager(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_fragment_layout, container, false);
        TextView purchaseText = view.findViewById(R.id.premium_text);
        purchaseText.setText(R.string.get_unlimited_access_to_all_wallpapers);
        adRewardButton = view.findViewById(R.id.button_watch_adreward);

        RelativeLayout subscribeNowButton = view.findViewById(R.id.button_get_unlimited);
        subscribeNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Both transactions target the id of the container this fragment was inflated
                // into, captured from onCreateView.
                FragmentManager transactionFirstSubscription = activity.getSupportFragmentManager();
                SubscriptionFragment firstTimeSub = new SubscriptionFragment(new ClickListener() {
                    @Override
                    public void buttonClick() {
                        FragmentManager transactionPayment = activity.getSupportFragmentManager();
                        // The fresh fragment gets no-op listeners and no arguments, so it skips
                        // the preview and ad-reward setup and shows the plain subscription offer.
                        PaymentFragment paymentFragment = new PaymentFragment(new ClickListener() {
                            @Override
                            public void buttonClick() {

                            }
                        }, new ClickListener() {
                            @Override
                            public void buttonClick() {

                            }
                        });
                        FragmentTransaction transactionPaymentFragment = transactionPayment.beginTransaction();
                        transactionPaymentFragment.setCustomAnimations(R.animator.slide_in_down, 0);
                        transactionPaymentFragment.replace(container.getId(), paymentFragment);
                        transactionPaymentFragment.commit();

                        // The original close listener is notified after the swap back is
                        // committed.
                        clickListenerClose.buttonClick();
                    }
                });
                FragmentTransaction transactionSubscription = transactionFirstSubscription.beginTransaction();
                transactionSubscription.setCustomAnimations(R.animator.slide_in_up, 0);
                transactionSubscription.replace(container.getId(), firstTimeSub);
                transactionSubscription.commit();

                // The open listener is notified after the subscription screen is committed.
                clickListenerOpen.buttonClick();

            }
        });

        // Stays null when there are no arguments; the reward click still stores this value.
        String wallpaper = null;

        if (getArguments() != null) {
            String scene = getArguments().getString("scene");
            String access = getArguments().getString("access");
            String wallpaperName = getArguments().getString("key");
            wallpaper = wallpaperName;

            // Any preview scene shows the purchase text, but only ad_reward access shows the
            // reward button, makes the subscribe area unclickable and checks ad availability.
            if ("preview".equals(scene)) {
                if ("ad_reward".equals(access)) {
                    isLockedByAdrewards = true;

                    purchaseText.setText(R.string.watch_video_to_unlock);
                    adRewardButton.setVisibility(View.VISIBLE);
                    subscribeNowButton.setClickable(false);

                    checkAdRewardAvailability(adRewardButton);
                }

                purchaseText.setVisibility(View.VISIBLE);
            }
        }

        final String fKey = wallpaper;
        adRewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before the ad is shown because the success callback reads the name back
                // from Preferences and posts a result only when it is non-null.
                Preferences.putString(context, "reward_wallpaper_name", fKey);
                EventPictureRewardClicked clickedEvent = new EventPictureRewardClicked();
                EventBus.getDefault().post(clickedEvent);

                adsManager.showAdRewardPremium(getActivity(),
                        new ActionAdRewardListener() {
                            @Override
                            public void startActionFailed() {
                                // Failure only shows a toast; no result event is posted, so
                                // nothing is unlocked.
                                Toast.makeText(getActivity(), "Watch full video",
                                        Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void startActionSuccess(String s, int coins) {
                                String rewardWallpaper = Preferences.getString(getActivity(),
                                        "reward_wallpaper_name", null);
                                if (rewardWallpaper != null) {
                                    EventPictureRewardResult resultEvent = new EventPictureRewardResult(true
                                            , rewardWallpaper);
                                    EventBus.getDefault().post(resultEvent);
                                }
                            }
                        });
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        if (context != null && getActivity()!= null) {
            adsManager.onPause(getActivity());
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * BACKGROUND mode runs this off the main thread when the post comes from it, so the
     * Preferences write never happens on the UI thread; each wallpaper gets its own flag, keyed by
     * UNLOCKED_IMAGE followed by its name, and failed or nameless results are only logged.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventPictureRewardResult eventResult) {
        if (eventResult.isSuccess() && eventResult.getPictureName() != null) {
            Preferences.putBoolean(getActivity(), Preferences.Keys.UNLOCKED_IMAGE
                    + eventResult.getPictureName(), true);
            Log.i("check eventResult: ", " " + eventResult.isSuccess() + " "
                    + eventResult.getPictureName());
        } else {
            Log.i("check eventResult: ", " " + eventResult.isSuccess());
        }
    }

    @Override
    public void onPause() {
        // Checks context and activity before forwarding the pause, as onDestroy also does.
        if (context != null && getActivity() != null) {
            adsManager.onPause(getActivity());
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (context != null && getActivity() != null) {
            adsManager.onResume(this.getActivity());
        }

        // Ad availability can change while paused, so locked screens recheck it on every resume.
        if (isLockedByAdrewards && adRewardButton != null) {
            checkAdRewardAvailability(adRewardButton);
        }

        Analytics.logScreenName(getActivity(), "PaymentScreen");
    }
}
