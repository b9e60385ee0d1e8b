/*
 * Checks that starting AppActivity records it in m_AppActivity, stores the R class name under
 * MainClassPackage, and lets BailinRes resolve resources by name.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.pelnelio.base.tools.BailinRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startSetsActivityAndRClassForResources() {
        // R_CLASS_NAME is cleared first so that a passing lookup proves the activity start, not an
        // earlier test, set it.
        BailinRes.R_CLASS_NAME = null;
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertSame(activity, AppActivity.m_AppActivity);
        assertEquals("com.pelnelio.MoneyGuest.R", activity.getSharedPreferences("MainClassPackage", 0)
                .getString("className", null));
        assertEquals("百人牛牛", activity.getString(BailinRes.getRes("brnn_app")));
    }
}
