/*
 * Plain mutable holder: callers fill the public fields and hand the object on, and nothing in the
 * class checks or copies them.
 */
package com.veltevio.sdk.view;

import android.view.View;

/**
 * What CommonDialog shows: a message and one or two buttons with their click listeners.
 */
public class CommonDialogData {
    public boolean isSingleBtn;
    public String positiveBtnString;
    public String negativeBtnString;
    public String content;
    public View.OnClickListener positiveBtnListener;
    public View.OnClickListener negativeBtnListener;
}
