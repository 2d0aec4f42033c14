/*
 * Starts ChatWithAdmin from the app's launch intent. For the database tests, it runs a local
 * firebase-server process once per test class and reads and writes it over REST. startDatabase
 * frees a port, starts the process and polls until a read succeeds. Each get or put then addresses
 * root plus the path plus ".json", and preferences points the app's "mixData" at that root.
 * waitFor and waitForRows drive the main looper until database callbacks have arrived, and
 * assertRow checks one row's side, icon and ticks. server and root are static, so every test in a
 * class shares one database.
 */
package cutter.informationall.pdfcutter.NavigiationDrawer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import cutter.informationall.pdfcutter.R;

/**
 * Starts the screen as the launcher does. For the database tests that extend it, it also starts the
 * firebase-server stand-in from stubs/ on a free localhost port and reads and writes it over REST as
 * the admin would.
 */
abstract class ChatHarness {
    static Process server;
    static String root;

    static ActivityController<ChatWithAdmin> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Starting with the launch intent makes the screen get the same extras as a real app
        // start, here none.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ChatWithAdmin.class, start).setup();
    }

    @BeforeClass
    public static void startDatabase() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port. Closing the socket releases it so the
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("stubs/node_modules/.bin/firebase-server", "-p", "" + port, "-a", "localhost", "-e")
                .inheritIO().start();
        root = "http://localhost:" + port + "/";
        // Up to 101 reads, 100 ms apart, about 10 s in all. The last failure is rethrown so
        // startup errors surface.
        for (int i = 0; ; i++) {
            try {
                get("");
                return;
            } catch (IOException notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDatabase() {
        server.destroy();
    }

    static JsonElement get(String path) throws IOException {
        // For example, get("") reads root + ".json", the whole database, and
        // get("pdfcutterChatMessage/u") reads that user's node.
        try (InputStream in = new URL(root + path + ".json").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static void put(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(root + path + ".json").openConnection();
        // PUT replaces whatever value is stored at the path.
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response makes the request complete. HttpURLConnection throws IOException
        // here on an error status.
        connection.getInputStream().close();
    }

    /** The opening app's preferences, with mixData at this database (when started). */
    static SharedPreferences.Editor preferences(String user) {
        // The editor is returned uncommitted, so callers can add keys before commit.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("PDFCutterAllValues", Context.MODE_PRIVATE).edit().putString("myRefer", user);
        // Without a root, mixData is left as it already was.
        return root == null ? editor : editor.putString("mixData", root);
    }

    /** Idles the main looper, where the client delivers its callbacks, until done holds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of idle plus 50 ms, about 10 s. The final assertion fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    static RecyclerView waitForRows(ChatWithAdmin activity, int count) throws Exception {
        RecyclerView list = activity.findViewById(R.id.chatRecylerView);
        // Requiring the child count as well as the adapter count means the rows have actually been
        // laid out, not just queued.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    /** A row of the user's sits left with the user icon, the admin's right with the app icon. */
    static void assertRow(View row, String message, boolean users, boolean seen) {
        assertEquals(message, ((TextView) row.findViewById(R.id.messageText)).getText().toString());
        // The mask drops vertical gravity bits, so only left or right is compared.
        assertEquals(users ? Gravity.LEFT : Gravity.RIGHT, ((RelativeLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(users ? R.drawable.userchat12 : R.mipmap.ic_launcher_round,
                shadowOf(((ImageView) row.findViewById(R.id.userImage)).getDrawable()).getCreatedFromResId());
        // Exactly one tick shows: the send tick before seen, the seen tick after.
        assertEquals(seen ? View.GONE : View.VISIBLE, row.findViewById(R.id.sendTick).getVisibility());
        assertEquals(seen ? View.VISIBLE : View.GONE, row.findViewById(R.id.seenTick).getVisibility());
    }
}
