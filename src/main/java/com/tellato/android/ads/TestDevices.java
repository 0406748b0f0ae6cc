package com.tellato.android.ads;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collection;

public class TestDevices {

    // AdMob test device ids (upper case MD5 of the device's ANDROID_ID)
    public static final String[] TEST_DEVICES = {AdRequest.DEVICE_ID_EMULATOR};

    // Audience Network test device hashes
    public static final Collection<String> TEST_DEVICES_FB = new ArrayList<>();
}
