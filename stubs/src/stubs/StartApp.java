package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import brirorio.holdings.agents.AgentsActivity;
import brirorio.holdings.agents.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start runner: brings up the stand-in server and keystore, launches AgentsActivity in the
 * Robolectric host (which stands in for the phone) and writes a screenshot of each screen it opens
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(StartApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        Activity a = Robolectric.buildActivity(AgentsActivity.class).setup().get();
        shot(a, "1-welcome");
        tap(a, R.id.welcome_begin);
        until(a, () -> text(a, R.id.agents_status).contains("linked"));
        shot(a, "2-agents");
        tap(a, R.id.tab_buy);
        for (String name : new String[] {"", "Ada Lovelace", "Grace Hopper"}) {
            ((EditText) a.findViewById(R.id.buy_name)).setText(name);
            tap(a, R.id.buy_testnet_button);
            until(a, () -> a.findViewById(R.id.buy_testnet_button).isEnabled());
            System.out.println("buy \"" + name + "\": " + text(a, R.id.buy_result));
        }
        shot(a, "3-buy");
        tap(a, R.id.tab_agents);
        tap(a, R.id.agents_status);
        until(a, () -> text(a, R.id.agents_status).startsWith("Claimed"));
        shot(a, "4-agents-claimed");
        tap(a, R.id.tab_chat);
        ((EditText) a.findViewById(R.id.chat_input)).setText("Hello, court");
        tap(a, R.id.chat_send);
        until(a, () -> ((ViewGroup) a.findViewById(R.id.chat_messages)).getChildCount() == 2);
        shot(a, "5-chat");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until [done]: the app does its network work on its own threads. */
    private static void until(Activity a, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("stuck at: " + text(a, R.id.agents_status));
            Thread.sleep(20);
        }
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + f);
    }
}
