package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbenia.engbird.module.home.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches the app's launcher activity (HomeActivity, with MainApplication
 * from the manifest) in its host here, Robolectric, while the sensor stand-in advertises two
 * sensors ("sps" and "tps") and the feedback server stand-in runs. It lets the main looper run for
 * a set time (-Dstart.seconds, default 30), prints the texts shown and saves a screenshot of the
 * window to target/start-screenshot.png. It saves no sensor and takes no step for the user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        FeedbackServerStandIn server = new FeedbackServerStandIn();
        System.setProperty("feedback.base.url", server.start());
        new SensorStandIn("A4:C1:38:00:00:01", "sps").install();
        SensorStandIn tps = new SensorStandIn("A4:C1:38:00:00:02", "tps").install();
        tps.temp = 4.5f;

        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SensorStandIn.advertiseEvery(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("start.seconds", 30)));

        View root = activity.getWindow().getDecorView();
        System.out.println("Shown by " + activity.getClass().getSimpleName() + ":");
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        SensorStandIn.reset();
        server.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
