package com.sollavo.v2.activities;

import static com.sollavo.v2.activities.MainScreenTest.nextScreen;
import static com.sollavo.v2.activities.MainScreenTest.openMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.nobexinc.v2.rc.R;
import com.sollavo.testing.ServiceDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final ServiceDriver driver = new ServiceDriver();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        driver.destroy();
    }

    private TabsBaseActivity openMain() throws Exception {
        screens.add(openMainScreen(new Intent()));
        return (TabsBaseActivity) screens.get(0).get();
    }

    /** The close button of the ad over the view, or null. */
    private static View adClose(View root) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, "Close ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void theFloatingAdShowsOnAFloatingAdPageAndCloses() throws Exception {
        TabsBaseActivity main = openMain();
        nextScreen(main);
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 6, 6);
        Intent record = nextScreen(main);
        assertEquals(RecordVoiceActivity.class.getName(), record.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(RecordVoiceActivity.class, record).setup());
        Activity page = (Activity) screens.get(1).get();
        View root = page.getWindow().getDecorView();
        driver.await(() -> adClose(root) != null);
        assertNull(adClose(main.getWindow().getDecorView()));

        adClose(root).performClick();
        assertNull(adClose(root));
    }
}
