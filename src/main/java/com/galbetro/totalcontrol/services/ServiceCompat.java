package com.galbetro.totalcontrol.services;

import android.content.Context;
import android.content.Intent;

public class ServiceCompat {

    /**
     * Starts a plain (not foreground) service; every version allows that from a visible activity.
     */
    public static void startCompatService(Context context, Intent intent) {
        context.startService(intent);
    }
}
