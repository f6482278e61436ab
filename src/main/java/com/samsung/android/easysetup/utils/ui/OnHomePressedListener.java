/*
 * Contract for reacting to short and long presses of the Home key.
 */
package com.samsung.android.easysetup.utils.ui;

public interface OnHomePressedListener {
    public void onHomePressed();
    public void onHomeLongPressed();
}
