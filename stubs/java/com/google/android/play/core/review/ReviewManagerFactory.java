/* Stand-in for the Play Store's in-app review API, a host service these machines lack. */
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager(context);
    }
}
