/*
 * Checks the About screen under Robolectric. Each test reaches the screen the way a user does,
 * through the main screen's menu, then clicks one control and reads what the app produced: the
 * recorded started intent, the latest toast, or the latest dialog. Turning on activity checking
 * makes a start with no matching activity throw. Combined with resolve infos added to and removed
 * from the shadow package manager, this steers the rate button through each of its fallbacks. The
 * last test swaps in resources that cannot load a drawable, to check that a toolbar failure is
 * logged.
 */
package net.obbedex.hardwaremonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * The shadow of this application records every activity start from any screen, which is how
     * the tests read the intents the buttons send.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the About screen from the main screen's menu, as a person does. */
    private static AboutActivity openAbout() {
        // setupActivity runs create, start and resume, so the options menu exists before the
        // click.
        Activity main = Robolectric.setupActivity(MainActivity.class);
        // clickMenuItem goes through MainActivity.onOptionsItemSelected, which starts
        // AboutActivity with an intent.
        shadowOf(main).clickMenuItem(R.id.action_about);
        // getNextStartedActivity takes the oldest recorded start off the queue, here the intent
        // from the menu.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // The About screen is built from that same intent, so it starts as it would from the menu.
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * the type or a subclass of it, or null if none is. In a toolbar, the tests rely on the first
     * ImageButton being the navigation button.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void makeResolvable(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.browser";
        info.activityInfo.name = "Viewer";
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void theMenuOpensAboutWithABackArrowThatGoesBack() {
        AboutActivity about = openAbout();
        Toolbar toolbar = (Toolbar) about.findViewById(R.id.main_toolbar);
        assertEquals("About", toolbar.getSubtitle().toString());
        // A non-null color filter means the back arrow's drawable was tinted.
        assertNotNull(toolbar.getNavigationIcon().getColorFilter());

        find(toolbar, ImageButton.class).performClick();
        // isFinishing becomes true only after finish, so the arrow's click must close the screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void rateOpensTheStoreApp() {
        AboutActivity about = openAbout();
        about.findViewById(R.id.about_btn_rate).performClick();
        // Activity checking is still off here, so the market intent is recorded even though
        // nothing could handle it.
        assertEquals("market://details?id=net.obbedex.hardwaremonitor",
                shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateFallsBackToTheWebThenToasts() {
        AboutActivity about = openAbout();
        // From here on, starting an intent that nothing resolves throws. Only the web URL is made
        // resolvable, so the market start fails and the button falls back to the browser.
        shadowOf(app()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=net.obbedex.hardwaremonitor";
        makeResolvable(web);
        about.findViewById(R.id.about_btn_rate).performClick();
        assertEquals(web, shadowOf(app()).getNextStartedActivity().getDataString());

        // With the browser entry removed, neither URI resolves, and the last fallback must be the
        // market error toast.
        shadowOf(app().getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), "some.browser");
        about.findViewById(R.id.about_btn_rate).performClick();
        assertEquals(about.getString(R.string.opt_market_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackStartsAMailChooserOrToasts() {
        AboutActivity about = openAbout();
        about.findViewById(R.id.about_btn_feedback).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // message/rfc822 is the MIME type for an email message.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(about.getString(R.string.opt_mail),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hardware Monitor feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Nothing is registered for the chooser, so its start fails and the screen is expected to
        // toast the mail error.
        shadowOf(app()).checkActivities(true);
        about.findViewById(R.id.about_btn_feedback).performClick();
        assertEquals(about.getString(R.string.opt_mail_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licensesListTheThreeNoticesAndTheDialogsOwn() {
        AboutActivity about = openAbout();
        about.findViewById(R.id.about_btn_license).performClick();
        // The licenses appear in a dialog, so the WebView is searched for in that dialog's window,
        // not in the activity.
        WebView page = (WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                WebView.class);
        // The HTML most recently passed to loadDataWithBaseURL, which holds all the notices.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        for (String name : new String[]{"CircleProgress", "EventBus",
                "Android-Universal-Image-Loader", "LicensesDialog"}) {
            assertTrue(name, html.contains(name));
        }
    }

    /** An About screen whose resources cannot give the back arrow. */
    public static class BrokenArrowAbout extends AboutActivity {
        private Resources mBroken;

        @Override
        public Resources getResources() {
            // Built on the first call and kept, so every later call returns the same object.
            if (mBroken == null) {
                Resources real = super.getResources();
                mBroken = new Resources(real.getAssets(), real.getDisplayMetrics(),
                        real.getConfiguration()) {
                    @Override
                    public Drawable getDrawable(int id) {
                        throw new NotFoundException("no arrow");
                    }
                };
            }
            return mBroken;
        }
    }

    @Test
    public void aToolbarFailureIsReportedToAnalytics() {
        // Started directly rather than through the menu, because only the toolbar setup matters
        // here.
        AboutActivity about = Robolectric.setupActivity(BrokenArrowAbout.class);
        // With no arrow drawable, the navigation icon stays null, yet the screen still starts.
        assertEquals(null, ((Toolbar) about.findViewById(R.id.main_toolbar)).getNavigationIcon());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
        // The newest entry under the analytics tag must be the report. With no entries, get(-1)
        // throws and the test fails.
        ShadowLog.LogItem report = logs.get(logs.size() - 1);
        assertEquals(Log.ERROR, report.type);
        // The logged throwable is the one from getDrawable, identified by its message.
        assertEquals("no arrow", report.throwable.getMessage());
    }
}
