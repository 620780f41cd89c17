/*
 * Follows the launcher intent through an optional splash hand-off to the screen that ends up in
 * front. It then walks that window depth first for visible, non-empty texts, and after them the
 * showing dialog's texts. Finally it draws the window, with the dialog centred on top, into one
 * PNG. The launch method is static, and StartAppTest reuses it along with SCREENSHOT.
 */
package torsara.com.torsara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches the app as Android does — the manifest's Application and its launcher
 * activity with the launcher intent — on a phone set up by the device stand-in, against the
 * replacement server; then prints the texts the screen shows and writes a PNG of it.
 * Run it with {@code mvn -B -q test -Dtest=StartApp}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    /**
     * The path is relative to the working directory, and StartAppTest deletes and then decodes
     * this same file.
     */
    public static final File SCREENSHOT = new File("target/start-screen.png");

    @Test
    public void start() throws IOException {
        List<String> texts = launch(app);
        System.out.println("The screen shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + SCREENSHOT.getAbsolutePath());
    }

    /**
     * Launches the app and gives the texts on the screen, the top window last.
     */
    static List<String> launch(Application app) throws IOException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass;
        try {
            // The launcher component's class is loaded by name, and asSubclass throws
            // ClassCastException if it is not an Activity.
            launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity splash = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // The condition holds at once, so this call only gives waitFor its own pass before the
        // next started activity is read.
        waitFor("the launch to settle", () -> true);
        Activity top = splash;
        // The next started intent is taken only if the splash has also finished; a splash that
        // stays open is itself the screen read.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null && splash.isFinishing()) {
            // The splash hands straight on: show the screen it opened.
            try {
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            waitFor("the next screen to settle", () -> true);
        }

        // The decor view is the window's root, so everything the activity drew is walked and
        // drawn.
        View screen = top.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog has its own window, so its texts come after the activity's, which puts the top
        // window's texts last.
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogView != null) {
            collectTexts(dialogView, texts);
        }
        writePng(screen, dialogView);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass counts, buttons included, but empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void writePng(View screen, View dialog) throws IOException {
        // Each side is at least 1 because createBitmap rejects a zero width or height, as for a
        // window not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            // The dialog is centred: with a 480x800 screen and a 400x300 dialog, the canvas moves
            // by (40, 250) before the dialog draws.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        // Creates target/ if it does not exist yet, so the stream can open.
        SCREENSHOT.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
