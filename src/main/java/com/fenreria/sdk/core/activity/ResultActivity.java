package com.fenreria.sdk.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/**
 * An activity that hands the results of the activities it starts to the listeners that asked for them, such as the
 * web view's file chooser.
 */
public class ResultActivity extends Activity {
    private final SparseArray<ActivityResultListener> listeners = new SparseArray<>();

    /**
     * Starts the activity; its result goes to the listener.
     */
    public void startForResult(Intent intent, int requestCode, ActivityResultListener listener) {
        listeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = listeners.get(requestCode);
        if (listener != null) {
            listeners.remove(requestCode);
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
