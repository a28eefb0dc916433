/*
 * The start command (README "Start"), not a test: with the stand-in server running, Robolectric
 * launches StartupActivity and then each activity that it starts, idles the main looper until the
 * network answers have arrived, writes target/screens/<Activity>.png of each screen and prints
 * the screen's visible texts. Run: mvn -B test -Dtest=AppStart
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvetec.mobile.epg.android.free.activities.StartupActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServerProcess.start();
        Deque<Intent> screens = new ArrayDeque<>();
        screens.add(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        while (!screens.isEmpty()) {
            Intent intent = screens.poll();
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
            String name = activity.getClass().getSimpleName();
            show(name, activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show(name + "-dialog", dialog.getWindow().getDecorView());
            }
            // the shadow hands back the most recently started activity first
            Deque<Intent> started = new ArrayDeque<>();
            for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) {
                    started.push(next);
                }
            }
            screens.addAll(started);
        }
    }

    /** Runs the main looper until no worker thread of the app is left, then a little longer for the logos. */
    static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 20; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("Thread-\\d+"));
            quiet = working ? 0 : quiet + 1;
        }
    }

    static void show(String name, View view) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        printTexts(view);
    }

    static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
