/*
 * Starts the app under Robolectric as the launcher would, then shows what is on the screen. Not a
 * test (surefire's default pattern skips it); run it with
 *     mvn -B -ntp -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dmusic=DIR]
 * It installs the stand-ins of stubs/ (the platform's missing parts, the device over a copy of
 * stubs/music or over DIR in place, the web services), grants the audio permission, starts the
 * launcher activity its manifest declares, lets the main looper and the background work settle,
 * prints the text of every visible TextView in screen order and writes the window drawn into a
 * bitmap to target/screen.png.
 */
package stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Start {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Platform.install();
        String music = System.getProperty("music");
        if (music != null) Device.install(new File(music));
        else Device.install();
        WebServices.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        Platform.settle();

        View root = a.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        texts(root, text);
        System.out.print(text);

        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /** The text of every shown TextView under v, depth first, one per line (hints in brackets). */
    public static void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText();
            if (s.length() > 0) out.append(s).append('\n');
            else if (t.getHint() != null) out.append('[').append(t.getHint()).append("]\n");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
