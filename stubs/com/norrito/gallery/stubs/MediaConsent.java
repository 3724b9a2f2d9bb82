// Stands in for the MediaStore consent dialog that MediaStore.create{Write,Favorite,Trash,Delete}Request
// opens: it applies the change only when a person taps Allow.
package com.norrito.gallery.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

public final class MediaConsent {
    private static Intent last;

    private MediaConsent() {
    }

    /** The PendingIntent of the consent screen holding the request. */
    static PendingIntent request(Context context, String method, ArrayList<Uri> uris, ContentValues values) {
        Intent consent = new Intent("com.android.providers.media.action.CONSENT")
                .setClassName("com.android.providers.media", "com.android.providers.media.PermissionActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("method", method)
                .putParcelableArrayListExtra("uris", uris)
                .putExtra("content_values", values);
        last = consent;
        return PendingIntent.getActivity(context, 0, consent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * A person taps Allow on the consent the requester opened last with
     * startIntentSenderForResult: the change is applied and the requester gets RESULT_OK.
     */
    public static void approveLast(Activity requester) {
        ShadowActivity.IntentSenderRequest request = last(requester);
        apply(requester, shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent());
        shadowOf(requester).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent());
    }

    /**
     * The same for a consent a fragment opened last, which the host answers by its request code
     * (Robolectric records only an activity's own startIntentSenderForResult).
     */
    public static void approveLast(Fragment requester, int requestCode) {
        apply(requester.getActivity(), last);
        requester.onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
    }

    private static void apply(Activity requester, Intent consent) {
        ContentResolver resolver = requester.getContentResolver();
        ContentValues values = consent.getParcelableExtra("content_values", ContentValues.class);
        for (Uri uri : consent.getParcelableArrayListExtra("uris", Uri.class)) {
            // Approving a write request, which carries no values, changes nothing here, whereas
            // the real consent grants the app write access to the URIs.
            if ("create_delete_request".equals(consent.getStringExtra("method"))) resolver.delete(uri, null, null);
            else if (values != null) resolver.update(uri, values, null, null);
        }
    }

    /** A person taps Deny: nothing changes and the requester gets RESULT_CANCELED. */
    public static void declineLast(Activity requester) {
        shadowOf(requester).callOnActivityResult(last(requester).requestCode, Activity.RESULT_CANCELED, null);
    }

    private static ShadowActivity.IntentSenderRequest last(Activity requester) {
        ShadowActivity.IntentSenderRequest request = shadowOf(requester).getLastIntentSenderRequest();
        if (request == null) throw new IllegalStateException("No consent was asked for by " + requester);
        return request;
    }
}
