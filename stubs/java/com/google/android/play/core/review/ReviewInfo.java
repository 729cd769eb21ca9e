/* Stand-in for the Play Store's in-app review API: the grant of one review flow. */
package com.google.android.play.core.review;

public final class ReviewInfo {
}
