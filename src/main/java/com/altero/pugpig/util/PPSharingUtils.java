/*
 * Opens a mail app with addresses, subject, body and optional attachments filled in. composeEmail
 * asks the package manager which activities handle a mailto link, takes the first one, and sends
 * it an explicit SEND or SEND_MULTIPLE intent. The helper grants that package read access to each
 * attachment and adds the attachments as clip data. Nothing happens without a top activity, and a
 * toast is shown when no mail app is found.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;
import java.util.List;

public class PPSharingUtils {

    public static void composeEmail(String[] addresses, String subject, String body) {
        // Delegates with null attachments, so a plain SEND intent is sent.
        composeEmail(addresses, subject, body, null);
    }

    private static void amazonExtraRequirements(ArrayList<Uri> attachments, Intent sharingIntent) {

        //grant read access to the receiving app and attach the URIs as clip data

        final Activity activity = Application.topActivity();
        final String receivingPackage = sharingIntent.getPackage();

        for (Uri attachment : attachments) {
            if (receivingPackage != null) {
                // Read access is granted per attachment to the receiving package set in
                // composeEmail; without a package no grant is made.
                activity.grantUriPermission(receivingPackage, attachment, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Intent clip data exists from API 16. The first attachment creates the clip, and
            // later ones are added as items.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (sharingIntent.getClipData() == null) {
                    sharingIntent.setClipData(ClipData.newRawUri(null, attachment));
                } else {
                    sharingIntent.getClipData().addItem(new ClipData.Item(attachment));
                }
            }
        }
    }


    public static void composeEmail(String[] addresses, String subject, String body, ArrayList<Uri> attachments) {

        final Activity activity = Application.topActivity();

        if (activity != null) {

            //find the first app that handles mailto: links and send the message through it
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType(null);
            // This intent is only used to query which activities handle mailto links; it is never
            // started.
            emailIntent.setData(Uri.parse("mailto:test@test.com"));

            final PackageManager pm = Application.context().getPackageManager();
            final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);

            if (matches != null && matches.size() > 0) {

                ResolveInfo emailBestMatch = matches.get(0);

                // Two or more attachments need SEND_MULTIPLE; zero or one use SEND.
                final String msgAction = (attachments != null && attachments.size() > 1) ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;

                Intent sharingIntent = new Intent(msgAction);
                sharingIntent.setType(null);
                sharingIntent.setPackage(emailBestMatch.activityInfo.applicationInfo.packageName);
                // Setting the package and class makes the intent explicit, so the first matching
                // mail app opens directly without a chooser.
                sharingIntent.setClassName(emailBestMatch.activityInfo.applicationInfo.packageName, emailBestMatch.activityInfo.name);

                //Email specific contents
                sharingIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                //Message specific contents
                sharingIntent.putExtra(Intent.EXTRA_TEXT, body);


                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // grant permission to the attachments
                if (attachments != null && attachments.size() > 0) {

                    amazonExtraRequirements(attachments, sharingIntent);

                    // One attachment goes as a single Uri extra and several go as a list, matching
                    // the action picked above.
                    if (attachments.size() == 1) {
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));

                    } else {
                        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                    }
                }

                activity.startActivity(sharingIntent);

            } else {

                Toast.makeText(Application.context(), "Could not share the message.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
