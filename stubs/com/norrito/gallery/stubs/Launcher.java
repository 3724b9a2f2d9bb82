// Stands in for the phone that starts the app: Robolectric is the host. It puts the photos and
// videos of a folder on the phone, grants media access if told to (a person tapping Allow), taps
// the launcher icon and writes what the screen shows to target/start.png and target/start.txt.
package com.norrito.gallery.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrito.gallery.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

public final class Launcher {
    private Launcher() {
    }

    /** Arguments: a folder of photos and videos, then optionally "grant". */
    public static void main(String[] args) {
        if (args.length < 1) throw new IllegalArgumentException("Usage: Launcher FOLDER [grant]");
        System.setProperty("start.folder", new File(args[0]).getAbsolutePath());
        System.setProperty("start.grant", Boolean.toString(args.length > 1 && args[1].equals("grant")));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public static final class Start {
        @Test
        public void start() throws Exception {
            MediaStoreStandIn.install();
            int count = MediaStoreStandIn.addFolder(new File(System.getProperty("start.folder")));
            System.out.println("Media put on the phone: " + count);
            Application app = RuntimeEnvironment.getApplication();
            // Permissions are granted before the app starts and no dialog is shown, whereas on a
            // phone the person taps Allow on a request the app makes.
            if (Boolean.getBoolean("start.grant")) {
                shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            settle();
            View decor = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder text = new StringBuilder();
            texts(decor, text);
            Files.write(new File("target/start.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            System.out.print(text);
        }

        /** Runs the main looper until it and the background loads posting to it stay quiet. */
        private static void settle() throws InterruptedException {
            // Unlike a phone, which keeps running, the screen is captured after at most 200 rounds
            // of 50 ms, even if loads are still posting.
            for (int round = 0, quiet = 0; round < 200 && quiet < 10; round++) {
                quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        }

        private static void texts(View view, StringBuilder out) {
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
