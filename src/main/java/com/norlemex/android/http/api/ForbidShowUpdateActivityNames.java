/*
 * Simple activity names that block the update dialog. UpdateChecker reads every declared field
 * through reflection and casts it to String.
 */
package com.norlemex.android.http.api;

import com.norlemex.android.swiper.SplashActivity;
import com.norlemex.android.swiper.SwipeCardActivity;

public interface ForbidShowUpdateActivityNames {

    String SWIPE_CARD_ACTIVITY = SwipeCardActivity.class.getSimpleName();
    String SPLASH_ACTIVITY = SplashActivity.class.getSimpleName();

}
