package com.zaltetec.iptvplayer.nativebridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Google Play in-app review (el gesto nativo) y apertura de la ficha en la tienda
 * con openListing().
 */
@CapacitorPlugin(name = "StoreReview")
public class StoreReviewPlugin extends Plugin {
    /**
     * Rejects only when there is no activity. If Play declines the flow, it resolves with
     * launched=false and the exception's simple class name.
     */
    @PluginMethod
    public void requestReview(PluginCall call) {
        if (getActivity() == null) {
            call.reject("no activity");
            return;
        }
        ReviewManager mgr = ReviewManagerFactory.create(getContext());
        mgr.requestReviewFlow().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                // Play rehúsa el gesto in-app: se resuelve con launched=false y el tipo de error.
                JSObject out = new JSObject();
                out.put("launched", false);
                Exception ex = task.getException();
                out.put("error", ex != null ? ex.getClass().getSimpleName() : "unknown");
                call.resolve(out);
                return;
            }
            ReviewInfo info = task.getResult();
            // launchReviewFlow needs the activity and is started on the UI thread.
            getActivity().runOnUiThread(() ->
                mgr.launchReviewFlow(getActivity(), info).addOnCompleteListener(t -> {
                    JSObject out = new JSObject();
                    // launchReviewFlow no reporta si el usuario valoró; solo si el flujo terminó bien.
                    out.put("launched", t.isSuccessful());
                    call.resolve(out);
                })
            );
        });
    }

    // FLAG_ACTIVITY_NEW_TASK: se lanza desde el contexto de la app, no desde una actividad.
    @PluginMethod
    public void openListing(PluginCall call) {
        String pkg = getContext().getPackageName();
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (ActivityNotFoundException ignored) {
                call.reject("no store");
                return;
            }
        }
        // Resolves as soon as either intent has been started.
        call.resolve();
    }
}
