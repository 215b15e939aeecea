/*
 * Counts launches of the current app version and shows a code-built rating dialog when the count
 * hits set values. AppLaunched keeps the stored version, the launch count and a don't-show flag in
 * the "apprater" preferences. A new version resets the count to 0 and clears the flag. The
 * dialog's buttons either record the flag and open the store page, open a support page, or just
 * close.
 */
package com.quavevel.mhswatcher;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
    /**
     * A prompt happens when the count equals 3 or 10; since the first launch of a version stores
     * 0, these are its fourth and eleventh launches.
     */
    private final static int LAUNCHES_UNTIL_PROMPT_1 = 3;
    private final static int LAUNCHES_UNTIL_PROMPT_2 = 10;

    public static void AppLaunched(Context mContext) {

        // Offline launches return early, so they neither count nor prompt.
        if (!Globals.IsConnectedToNetwork(mContext)) {
            Log.d("ACWatcher", "AppRater.AppLaunched(): Not connected to any network");
            return;
        }

        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();

        String appVersionCurrent = "";
        String appVersionStored = prefs.getString("app_ver_stored", "no value yet");
        long launch_count = 0;

        String msg = "";
        appVersionCurrent = Globals.GetAppVersionName(mContext);
        // Same version: add one launch. A new version, or the first run where the stored default
        // "no value yet" applies, keeps launch_count at 0.
        if(appVersionStored.equals(appVersionCurrent)) {
            launch_count = prefs.getLong("launch_count", 0) + 1;
            msg += "Launch_count = " + launch_count + "; App Ver = " + appVersionCurrent + ";";
        } else {
            msg += "App Ver changed from [" + appVersionStored + "] to [" + appVersionCurrent + "];";
            editor.putString("app_ver_stored", appVersionCurrent);
            // Clearing the flag lets a new version prompt again even if the user rated an earlier
            // one.
            editor.putBoolean("dontshowagain", false);
        }
        editor.putLong("launch_count", launch_count);


        // Only exact matches trigger, so launches past 10 never prompt again.
        if (launch_count == LAUNCHES_UNTIL_PROMPT_1
                || launch_count == LAUNCHES_UNTIL_PROMPT_2) {
            if (!prefs.getBoolean("dontshowagain", false)) {
                showRateDialog(mContext, appVersionCurrent);
            }
        }
        // Reads the stored flag; the edits above become visible only after the commit below.
        msg += " Don't show again = " + prefs.getBoolean("dontshowagain", true) + ";";

        Log.d("ACWatcher", msg);
        // One commit writes the version, count and flag together.
        editor.commit();
    }

    private static void showRateDialog(final Context context, final String appVersionCurrent) {
        // The layout is built in code: title, description and three buttons stacked vertically.
        final Dialog dialog = new Dialog(context, R.style.RateDialog);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(context.getString(R.string.rate_review_this_app));
        title.setTextColor(Color.WHITE);
        title.setMinHeight(53);
        title.setPadding(10, 9, 10, 9);
        title.setSingleLine(false);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18f);
        ll.addView(title);


        TextView  description = new TextView(context);
        description.setText(context.getString(R.string.rateAppDesc));
        description.setTextColor(Color.WHITE);
        description.setWidth(320);
        description.setPadding(20, 20, 20, 10);
        description.setGravity(Gravity.CENTER);
        description.setTextSize(14f);
        ll.addView(description);

        Button btnYesRateApp = new Button(context);
        btnYesRateApp.setText(R.string.yes_rate_app);
        btnYesRateApp.setTextAppearance(context, R.style.RateDialogButtons);
        btnYesRateApp.setTransformationMethod(null);
        btnYesRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
                SharedPreferences.Editor editor = prefs.edit();
                // Set before the store opens, so this version will not prompt again even if the
                // launch fails.
                editor.putBoolean("dontshowagain", true);
                editor.commit();

                // Without an app for the store link this is only logged, as for the report button.
                try {
                    // Any failure to open the store URI is logged, and finally still closes the
                    // dialog.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAppStoreUri(context))));
                } catch(Exception ex) {
                    Log.e("ACWatcher", "AppRater.showRateDialog exception: " + ex.getMessage());
                } finally {
                    dialog.dismiss();
                }
            }
        });
        ll.addView(btnYesRateApp);


        // This button and the no-thanks button leave the flag unset, so the prompt can return at
        // the next trigger count.
        Button btnReportIssues = new Button(context);
        btnReportIssues.setText(R.string.no_report_issues);
        btnReportIssues.setTransformationMethod(null);
        btnReportIssues.setTextAppearance(context, R.style.RateDialogButtons);
        btnReportIssues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.vendor.example/search/aircard")));
                } catch(Exception ex) {
                    Log.e("ACWatcher", "AppRater.showRateDialog exception: " + ex.getMessage());
                } finally {
                    dialog.dismiss();
                }
            }
        });
        ll.addView(btnReportIssues);

        Button btnNoThanks = new Button(context);
        btnNoThanks.setText(R.string.no_thanks);
        btnNoThanks.setTransformationMethod(null);
        btnNoThanks.setTextAppearance(context, R.style.RateDialogButtons);
        btnNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(btnNoThanks);

        dialog.setContentView(ll);
        dialog.show();
    }

    /**
     * Returns the default store details URI for this package. It returns another store's web link
     * instead when the installer name contains a given word or the device manufacturer equals a
     * given value.
     */
    public static String getAppStoreUri(Context mContext) {
        String appstore = mContext.getPackageManager().getInstallerPackageName("com.quavevel.mhswatcher");
        // A null installer name counts as no match.
        boolean isInstalledFromAmazon = (appstore != null && appstore.toLowerCase().contains("amazon"));
        boolean isAmazonDevice = Build.MANUFACTURER.equals("Amazon");
        String ret = "market://details?id=com.quavevel.mhswatcher";
        if(isInstalledFromAmazon || isAmazonDevice) {
            Log.d("ACWatcher", "amazon device, opening amazon appstore");
            ret = "http://www.amazon.com/gp/mas/dl/android?p=com.quavevel.mhswatcher";
        } else {
            Log.d("ACWatcher", "android device, opening google play");
        }
        return ret;
    }
}
