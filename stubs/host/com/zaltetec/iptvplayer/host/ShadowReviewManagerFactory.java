/*
 * Stand-in for the Play Store, which these machines lack: ReviewManagerFactory.create hands on to
 * the review library's own FakeReviewManager, so the review flow runs. After a test's own call of
 * withoutPlayStore(), the app's calls go to the real factory instead, which finds no Play Store.
 */
package com.zaltetec.iptvplayer.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
    /** The application (one a test) whose calls go to the real factory. */
    private static Context withoutPlayStore;

    /** For the calling test only: the real factory answers, as on a phone without the Play Store. */
    public static void withoutPlayStore() {
        withoutPlayStore = RuntimeEnvironment.getApplication();
    }

    @Implementation
    protected static ReviewManager create(Context context) {
        if (withoutPlayStore == RuntimeEnvironment.getApplication()) return reflector(Factory.class).create(context);
        return new FakeReviewManager(context);
    }

    @ForType(ReviewManagerFactory.class)
    interface Factory {
        @Static
        @Direct
        ReviewManager create(Context context);
    }
}
