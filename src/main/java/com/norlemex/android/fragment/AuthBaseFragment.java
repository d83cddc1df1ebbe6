/*
 * An abstract base for fragments that each gather photos, and sometimes text fields, for one
 * authentication step hosted by PhotoUploadActivity. onCreate keeps the host cast to that
 * activity; subclasses must build the upload request, accept the shared submit button and report
 * whether they can be submitted, while the other hooks default to doing nothing. submitImages
 * hands the photo views to the activity's setupImages together with the current enabled flag, so
 * setEnabled must run before submitImages for the flag to reach the activity.
 */
package com.norlemex.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.PhotoUploadActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseFragment;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.SessionHelper;

import java.io.File;

public abstract class AuthBaseFragment extends UIBaseFragment {
    public boolean enabled = false;

    protected PhotoUploadActivity activity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the fragment sits in any other activity; until this runs
        // the field is null and submitImages would throw.
        activity = (PhotoUploadActivity) getActivity();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFragmentName() {
        return null;
    }

    public abstract HttpRequest buildRequest(File[] pictureFiles, boolean scanImg);
    public abstract void bindSubmitButton(Button btn);

    public void resetState() {

    }

    public void onSelected() {
    }

    public void saveSubmitState() {
    }

    public abstract boolean isSubmittable();

    public void onUploadStateChanged(int i, boolean hasImage) {
    }

    public String getDestroyedPictureHint(int i) {
        // Sequence numbers are zero-based, so index 0 is shown to the user as picture 1.
        return String.format(getResources().getString(R.string.picture_has_been_destroy_reupload_again), i + 1);
    }

    public void submitImages(String fragment, 
            int favorableNum, 
            View submitBtn, 
            View okBtn, 
            SessionHelper.AuthStatus currentAuthStatus,
            boolean defaultAccessibility,
            ImageView... photoViews) {
        activity.setupImages(fragment, favorableNum, submitBtn, 
                okBtn, currentAuthStatus, enabled, defaultAccessibility, photoViews);
    }

    public void submitImages(String fragment, 
            int favorableNum, 
            View submitBtn, 
            SessionHelper.AuthStatus currentAuthStatus,
            ImageView... photoViews) {
        // Passes null for okBtn and false for defaultAccessibility; a null submit button only logs
        // and skips the setup entirely.
        if(submitBtn != null){
            activity.setupImages(fragment, favorableNum, submitBtn, null, currentAuthStatus, enabled, false, photoViews);
        }else{
        	NorlemexLog.error("tzy", "submitBtn = null");
        }
    }
}
