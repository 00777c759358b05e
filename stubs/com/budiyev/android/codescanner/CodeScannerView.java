/*
 * Stand-in for com.budiyev.android.codescanner.CodeScannerView (that library is not served here):
 * the view the camera preview shows in. There is no camera here, so a frame is handed to it with
 * onPreviewFrame, as the camera would, and goes to the scanner bound to it.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {

    CodeScanner scanner;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onPreviewFrame(Bitmap frame) {
        if (scanner != null) {
            scanner.decode(frame);
        }
    }
}
