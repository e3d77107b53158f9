package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import io.reactivex.Observable;

/**
 * Stand-in for RxPermissions (not served here): answers from the permission state Android already
 * holds, without showing a request dialog, as one combined Permission for all names asked.
 */
public class RxPermissions {
    private final FragmentActivity activity;
    private boolean logging;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /** Emits one Permission: granted if every name is granted. */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.fromCallable(() -> {
            boolean granted = true;
            boolean rationale = false;
            for (String name : permissions) {
                if (ContextCompat.checkSelfPermission(activity, name)
                        != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) {
                        rationale = true;
                    }
                }
            }
            String names = String.join(", ", permissions);
            if (logging) {
                Log.d("RxPermissions", names + " granted=" + granted);
            }
            return new Permission(names, granted, rationale);
        });
    }
}
