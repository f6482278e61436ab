/*
 * Carries a positive/negative dialog callback through Parcelable-based APIs without writing it:
 * writeToParcel writes nothing, the callback lives in a static field, and createFromParcel returns
 * a new instance tied to whatever callback was last set, so it only works within one process.
 */
package com.samsung.android.easysetup.utils.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonDialogParcelable implements Parcelable {
    /**
     * Static, so setCallback on any instance replaces the callback seen by every instance.
     */
    private static ICommonDialogCallback mICommonDialogCallback;

    public interface ICommonDialogCallback {
        public void runPositiveEvent();
        public void runNegativeEvent();
    }

    public static final Creator<CommonDialogParcelable> CREATOR = new Creator<CommonDialogParcelable>() {
        @Override
        public CommonDialogParcelable createFromParcel(Parcel in) {
            return new CommonDialogParcelable().setCallback(mICommonDialogCallback);
        }

        @Override
        public CommonDialogParcelable[] newArray(int size) {
            return new CommonDialogParcelable[size];
        }
    };

    public CommonDialogParcelable setCallback(ICommonDialogCallback iCommonDialogCallback) {
        mICommonDialogCallback = iCommonDialogCallback;
        return this;
    }

    public ICommonDialogCallback getCallback() {
        return mICommonDialogCallback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
