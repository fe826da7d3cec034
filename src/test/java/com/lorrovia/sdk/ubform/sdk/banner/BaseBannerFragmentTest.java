/*
 * Shows banner fragments from a three-page campaign form inside MainActivity's mainViewGroup and
 * checks four things: the banner text, the logged view count, leaving through the continue action
 * or through Close, and showing after the activity saved its state. LoopbackOnly is installed
 * before each test and removed afterwards.
 */
package com.lorrovia.sdk.ubform.sdk.banner;

import static co.ralnovan.chameleon.Views.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.LoopbackOnly;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.chameleon.R;

import com.lorrovia.sdk.ubform.sdk.entity.FeedbackResult;
import com.lorrovia.sdk.ubform.sdk.form.FormType;
import com.lorrovia.sdk.ubform.sdk.form.model.FormModel;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseBannerFragmentTest {
    /**
     * Page 0 is the form page, and pages 1 and 2 are banners whose button jumps to "feedback".
     */
    private static final String FORM = "{\"pages\":["
            + "{\"name\":\"feedback\",\"type\":\"form\",\"title\":\"Tell us\",\"buttonText\":\"Next\",\"fields\":[]},"
            + "{\"name\":\"ask\",\"type\":\"banner\",\"title\":\"Enjoying the app?\",\"buttonText\":\"Rate it\",\"jumpTo\":\"feedback\"},"
            + "{\"name\":\"later\",\"type\":\"banner\",\"title\":\"Any thoughts?\",\"buttonText\":\"Tell us\",\"jumpTo\":\"feedback\"}]}";

    private LoopbackOnly network;

    @Before
    public void setUp() throws Exception {
        network = LoopbackOnly.install();
    }

    @After
    public void tearDown() {
        network.uninstall();
    }

    @Test
    public void bannersShowTheirPageCountAViewAndLeaveByProceedOrCancel() throws Exception {
        ActivityController<MainActivity> controller = AppRun.startController();
        MainActivity activity = controller.get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        FormModel form = FormModel.Companion.fromJson(new JSONObject(FORM), "campaign-form", FormType.CAMPAIGN);
        List<Object> continued = new ArrayList<>();

        // Built from the form alone, this banner shows the first banner page ("ask"), as the text
        // checked below confirms.
        BaseBannerFragment bottom = BannerBottomFragment.Companion.getInstance(form);
        // The action receives the fragment manager and the jumpTo page name; it returns Unit
        // because it implements a Kotlin function type.
        bottom.setContinueAction((manager, page) -> {
            continued.add(manager);
            continued.add(page);
            return Unit.INSTANCE;
        });
        // "campaign-7" is the campaign id that appears in the view-count log line.
        bottom.show(fragments, R.id.mainViewGroup, "campaign-7");
        AppRun.idle();

        // The first banner page shows; its view is counted for the campaign.
        View banner = bottom.getView();
        assertSame(activity.findViewById(R.id.mainViewGroup), banner.getParent());
        // 0xFF000000 is opaque black.
        assertEquals(0xFF000000, showing(banner, "Enjoying the app?").getCurrentTextColor());
        // The view count is logged later, so the test waits for the line rather than checking it
        // once.
        AppRun.idleUntil(() -> logged("Counting a view of campaign campaign-7"));

        showing(banner, "Rate it").performClick();
        AppRun.idle();
        assertSame(fragments, continued.get(0));
        assertEquals("feedback", continued.get(1));
        // Proceeding removes the banner.
        assertFalse(bottom.isAdded());

        List<Intent> closed = new ArrayList<>();
        // The receiver is registered before Close is clicked so that the close broadcast is
        // caught.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed.add(intent);
            }
        }, new IntentFilter("com.lorrovia.closeCampaign"));
        // Page index 2 is "later". It is shown with a null campaign id.
        BaseBannerFragment top = BannerTopFragment.Companion.getInstance(form.getPages().get(2), form, form.getTheme());
        top.show(fragments, R.id.mainViewGroup, null);
        AppRun.idle();

        showing(top.getView(), "Any thoughts?");
        // "Close" does not appear in FORM, so the fragment supplies this button itself.
        showing(top.getView(), "Close").performClick();
        AppRun.idle();
        assertEquals(1, closed.size());
        // Cancelling sends one broadcast whose FeedbackResult is marked dismissed.
        assertTrue(((FeedbackResult) closed.get(0).getParcelableExtra("feedbackResultsCampaign")).getDismissed());
        assertFalse(top.isAdded());

        // Shown after the activity saved its state, it is still added.
        controller.pause().stop().saveInstanceState(new Bundle());
        BaseBannerFragment late = BannerBottomFragment.Companion.getInstance(form);
        late.show(fragments, R.id.mainViewGroup, null);
        AppRun.idle();
        // On Android a plain fragment commit after onSaveInstanceState throws
        // IllegalStateException, so reaching isAdded shows that show still adds the fragment in
        // this state.
        assertTrue(late.isAdded());
    }

    private static boolean logged(String start) {
        // Only entries under the "Lorrovia" tag are searched, and a prefix match is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lorrovia")) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
