/*
 * Stand-in for com.budiyev.android.codescanner.DecodeCallback (that library is not served here):
 * called with zxing's result for each code the scanner decodes.
 */
package com.budiyev.android.codescanner;

import android.support.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
