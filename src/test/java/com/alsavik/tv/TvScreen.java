package com.alsavik.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** What the TV shows, read the way a viewer reads it: for the tests and TvLauncher. */
final class TvScreen {

    private TvScreen() {
    }

    /** The texts of a view and its children, in order, separated by " | ". */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (!(view instanceof ViewGroup)) return "";
        ViewGroup group = (ViewGroup) view;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            String child = texts(group.getChildAt(i));
            if (!child.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(child);
        }
        return out.toString();
    }

    /** The overlay windows (TYPE_APPLICATION_OVERLAY) shown above every app. */
    static List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        return wm.getViews().stream()
                .filter(v -> v.getLayoutParams() instanceof WindowManager.LayoutParams
                        && ((WindowManager.LayoutParams) v.getLayoutParams()).type
                        == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                .collect(Collectors.toList());
    }

    /** Runs the main looper until done holds, for work that other threads post to it (5 s at most). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
