package com.motorola.ptt.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;

/**
 * The app's start as Android does it (README "Start"): Robolectric creates MainApp from the
 * manifest, its content providers are created (FirebaseInitProvider starts FirebaseApp),
 * MainActivity is launched with the package's launcher intent, and each screen it
 * routes to is launched in turn with the intent the app sent. The last screen is printed (its
 * activity and visible texts) and saved as target/start-screen.png. Not a test of the suite: run it
 * with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // " (created)" shows that Robolectric built the manifest's application class and not a
        // plain Application.
        System.out.println("Application: " + app.getClass().getName()
                + (app instanceof MainApp ? " (created)" : ""));

        // Android creates the manifest's content providers at process start, highest initOrder
        // first (FirebaseInitProvider starts FirebaseApp from the google-services values);
        // Robolectric creates each only on first use.
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers;
        // This sorts by initOrder, highest first (b - a). For example, 100 comes before 0.
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo provider : providers) {
            // Acquiring a client creates the provider, and closing it straight away keeps nothing
            // open.
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        System.out.println("Firebase: " + FirebaseApp.getInstance().getOptions());
        // the back-end stand-in that the app's server addresses name (README "Server stand-ins")
        StandInServer.start().pointAppAt(app);
        System.out.println("Back end: " + StandInServer.getInstance().baseUrl());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(MainActivity.class, intent);
        System.out.println("Launched: " + activity.getClass().getName());

        // Follows the app's own routing: a screen that starts another and finishes hands over.
        for (int hops = 0; hops < 10; hops++) {
            // The 10-hop cap ends a chain of screens that keep routing to each other.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Routing stops if nothing was started or the intent names no component. It also stops
            // if the screen stayed open, which makes that screen the one shown.
            if (next == null || next.getComponent() == null || !activity.isFinishing()) {
                break;
            }
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = launch(cls, next);
            System.out.println("Routed to: " + activity.getClass().getName());
        }
        ShadowLooper.idleMainLooper();

        System.out.println("Shown: " + activity.getClass().getName());
        System.out.println("Connectivity check: " + MainApp.getTestConnectionUrl() + " -> "
                + (NetworkUtils.INSTANCE.hasInternetConnection() ? "online" : "offline"));
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("  text: " + text);
        }

        // The path is relative to the working directory, which is the module directory under mvn.
        File png = new File("target/start-screen.png");
        // A view that was never laid out measures 0, and createBitmap throws for a width or height
        // of 0, so the minimum is 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath()
                + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** As on a device, a screen that finishes in onCreate is not started. */
    private static <T extends Activity> Activity launch(Class<T> cls, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller =
                Robolectric.buildActivity(cls, intent).create();
        // A screen that finished in onCreate is returned as it is, so the routing loop can follow
        // the intent it sent.
        if (!controller.get().isFinishing()) {
            // postCreate(null) means there is no saved state, as with a fresh start.
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown() is false if any ancestor is hidden, so the whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Null and empty texts are left out of the printout.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
