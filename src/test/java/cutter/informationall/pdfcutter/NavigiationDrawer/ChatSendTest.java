/*
 * Sends through the screen and checks what reaches the local database over REST. The tests cover
 * an empty send and a first send, which hides the intro panel, clears the field and sets
 * firstMessageSendOrNot. They also cover a send with no database root, and Enter-key sending. Each
 * test uses its own user key so their nodes never collide in the shared server.
 */
package cutter.informationall.pdfcutter.NavigiationDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cutter.informationall.pdfcutter.R;

/** Jobs 2 and 3: sending to the database on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest extends ChatHarness {
    /** The one message stored under the user's node, once it is there. */
    static JsonObject storedMessage(String user) throws Exception {
        // The node becomes an object once any child exists. The child key is generated, so the
        // only value is taken rather than looked up.
        waitFor(() -> get("pdfcutterChatMessage/" + user).isJsonObject());
        Map<String, ?> messages = get("pdfcutterChatMessage/" + user).getAsJsonObject().asMap();
        // Exactly one child proves the send happened once.
        assertEquals(1, messages.size());
        return (JsonObject) messages.values().iterator().next();
    }

    @Test
    public void firstSendStoresMessageAndShowsItOnUsersSide() throws Exception {
        // firstMessageSendOrNot is absent, so the screen opens as a first-time user.
        preferences("first2").commit();
        ChatWithAdmin activity = launch().get();
        EditText field = activity.findViewById(R.id.message);
        View send = activity.findViewById(R.id.sendButton);
        // Clicking with an empty field must only toast.
        send.performClick();
        assertEquals("Can't send empty messsage", ShadowToast.getTextOfLatestToast());

        field.setText("hello admin");
        send.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.midPanel).getVisibility());
        assertEquals("", field.getText().toString());
        assertTrue(activity.getSharedPreferences("PDFCutterAllValues", Context.MODE_PRIVATE)
                .getBoolean("firstMessageSendOrNot", false));
        JsonObject stored = storedMessage("first2");
        assertEquals("hello admin", stored.get("message").getAsString());
        // Matches values such as "14:05" and "05-Dec-2026".
        assertTrue(stored.get("time").getAsString().matches("\\d\\d:\\d\\d"));
        assertTrue(stored.get("date").getAsString().matches("\\d\\d-\\w{3}-\\d{4}"));
        assertEquals("first2", stored.get("whoSend").getAsString());
        // seen is stored as the string "false", not a boolean.
        assertEquals("false", stored.get("seen").getAsString());
        // The user's own message sits on the user's side with the send tick.
        assertRow(waitForRows(activity, 1).getChildAt(0), "hello admin", true, false);
    }

    @Test
    public void withoutDatabaseRootNothingIsSent() {
        // The remove in the same editor cancels the mixData put that preferences() just made.
        preferences("first2b").remove("mixData").commit();
        ChatWithAdmin activity = launch().get();
        EditText field = activity.findViewById(R.id.message);
        field.setText("kept");
        activity.findViewById(R.id.sendButton).performClick();
        // The text is kept because nothing was sent.
        assertEquals("kept", field.getText().toString());
        assertFalse(activity.getSharedPreferences("PDFCutterAllValues", Context.MODE_PRIVATE)
                .getBoolean("firstMessageSendOrNot", false));

        // A later send still saves the flag; reopening with no root then opens without the list.
        activity.findViewById(R.id.sendButton).performClick();
        assertEquals(View.GONE, launch().get().findViewById(R.id.midPanel).getVisibility());
    }

    @Test
    public void oneEnterPressSendsOnceWithoutNewline() throws Exception {
        // Presetting the flag opens the screen as a returning user.
        preferences("later3").putBoolean("firstMessageSendOrNot", true).commit();
        ActivityController<ChatWithAdmin> screen = launch();
        ChatWithAdmin activity = screen.get();
        EditText field = activity.findViewById(R.id.message);
        field.setText("by enter");
        // A full down-and-up Enter pair must send once and leave no newline in the field.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("", field.getText().toString());
        // No toast proves the second key event did not trigger an empty send.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("by enter", storedMessage("later3").get("message").getAsString());

        // Once the screen is destroyed, its list no longer follows the node, however often it sent.
        field.setText("by button");
        activity.findViewById(R.id.sendButton).performClick();
        // Two rows: the Enter message and the button message.
        RecyclerView.Adapter<?> shown = waitForRows(activity, 2).getAdapter();
        screen.pause().stop().destroy();
        // The admin's reply is written directly under the user's node, with the key "reply".
        put("pdfcutterChatMessage/later3/reply", ChatReopenTest.message("reply", "admin", "false"));
        waitForRows(launch().get(), 3);
        // The destroyed screen's list still holds the adapter it had, while a fresh screen shows
        // all three rows.
        assertSame(shown, ((RecyclerView) activity.findViewById(R.id.chatRecylerView)).getAdapter());
    }
}
