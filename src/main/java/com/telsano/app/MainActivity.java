package com.telsano.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's launcher activity: Capacitor's bridge with the three native plugins. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(RunTrackerPlugin.class);
        registerPlugin(CoachVoicePlugin.class);
        registerPlugin(ScreenCapturePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
