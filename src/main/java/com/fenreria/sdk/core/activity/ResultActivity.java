package com.fenreria.sdk.core.activity;

import android.app.Activity;
import android.content.Intent;

public class ResultActivity extends Activity {
    public void startForResult(Intent intent, int requestCode, ActivityResultListener listener) { throw new UnsupportedOperationException("issue 6"); }
}
