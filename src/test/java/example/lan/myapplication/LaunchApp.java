/*
 * Builds LoginActivity with native graphics and forces its window to a 480 by 800 layout. It then
 * draws the window into a bitmap saved as a PNG, and prints the title, every visible text view and
 * three menu titles. Nothing is asserted; the output is meant to be read.
 */
package example.lan.myapplication;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as a person would (mvn test -Dtest=LaunchApp): Robolectric plays the device,
 * LoginActivity starts, its screen is written to target/login-screen.png and the texts it shows
 * are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs work posted during setup so that it appears in the drawing.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Measure and layout are forced to exactly the bitmap's size so the drawn views fill it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, which is the project root when run
        // through Maven.
        try (FileOutputStream out = new FileOutputStream("target/login-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/login-screen.png");
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        System.out.println("Menu: " + activity.getString(R.string.action_importtxt) + " | "
                + activity.getString(R.string.action_quitcurrentqq) + " | " + activity.getString(R.string.action_settings));
    }

    /**
     * Walks the tree depth first, skipping any view that is not shown together with its whole
     * subtree. Buttons and edit texts extend TextView, so they are printed too, with their hint
     * when one is set.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
