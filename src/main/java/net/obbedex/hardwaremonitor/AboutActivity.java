/*
 * Shows an about screen with three buttons that open a store rating page, an email chooser for
 * feedback, or a dialog listing third-party licenses. onCreate inflates the layout, sets up the
 * toolbar, then sends all three button clicks to the activity's single onClick, which switches on
 * the view id. Each action catches launch failures and shows a short toast instead of letting the
 * exception escape.
 */
package net.obbedex.hardwaremonitor;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // setupToolbar must run after setContentView, because it looks up the toolbar inside the
        // inflated layout.
        setupToolbar();

        findViewById(R.id.about_btn_rate).setOnClickListener(this);
        findViewById(R.id.about_btn_feedback).setOnClickListener(this);
        findViewById(R.id.about_btn_license).setOnClickListener(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle(R.string.action_about);

        // Starting at null lets a failed drawable load or tint fall through to the check below, so
        // the toolbar then gets no back arrow and no navigation listener.
        Drawable upArrow = null;
        try {
            upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            upArrow.setColorFilter(
                    getResources().getColor(R.color.text_primary), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            // The failure is both printed to the log and reported to Flurry as an error tagged
            // with the activity and method name.
            e.printStackTrace();
            FlurryAgent.onError("AboutActivity", "setupToolbar", e);
        }
        if (upArrow != null) {
            toolbar.setNavigationIcon(upArrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Clicks from views with any other id fall through the switch with no action.
            switch (v.getId()) {
                case R.id.about_btn_rate:
                    rateApp();
                    break;
                case R.id.about_btn_feedback:
                    sendMail();
                    break;
                case R.id.about_btn_license:
                    showLicenses();
                    break;
            }
        }
    }

    private void showLicenses() {
        Notices notices = new Notices();
        notices.addNotice(new Notice("CircleProgress", "https://github.com/lzyzsd/CircleProgress", "Copyright 2014 Alex Sample - DO WHAT THE F*** U WANT LICENSE", new MITLicense()));
        notices.addNotice(new Notice("EventBus", "https://github.com/greenrobot/EventBus", "Copyright 2015 greenrobot", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Android-Universal-Image-Loader", "https://github.com/nostra13/Android-Universal-Image-Loader", "Copyright 2011-2015 Sam Example", new ApacheSoftwareLicense20()));

        // setIncludeOwnLicense(true) makes the dialog list the licenses dialog library's own
        // license alongside the three notices added above.
        new LicensesDialog.Builder(this)
                .setNotices(notices)
                .setIncludeOwnLicense(true)
                .build()
                .show();
    }

    private void sendMail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.opt_mail)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " feedback");
        try {
            // If no activity can be started, the exception is caught and the mail error toast is
            // shown instead.
            startActivity(Intent.createChooser(intent, "Send email..."));
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.opt_mail_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void rateApp() {
        final String appPackageName = getPackageName();
        if (!(tryStartActivity("market://details?id=" + appPackageName)
                || tryStartActivity("http://play.google.com/store/apps/details?id=" + appPackageName))) {
            Toast.makeText(this, getString(R.string.opt_market_error), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean tryStartActivity(String uriString) {
        // Stays false unless startActivity returns without throwing; any exception, such as no
        // activity able to handle the URI, is swallowed and reported only through the false
        // result.
        boolean result = false;
        try {
            Uri uri = Uri.parse(uriString);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            result = true;
        } catch (Exception ignored) {
        }
        return result;
    }
}
