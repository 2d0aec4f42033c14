/*
 * Runs the screen as the launcher starts it, with no database, relying on cached preferences and
 * Robolectric's shadow services. The tests check title colour, up arrow and the slide animations.
 * They check the jump button and date label while scrolling a 40-message cache. They check the
 * offline dialog as shadow connectivity broadcasts switch the network on and off, then after pause
 * and stop.
 */
package cutter.informationall.pdfcutter.NavigiationDrawer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import cutter.informationall.pdfcutter.R;

/** Jobs 1, 6, 7 and 8: the screen as the launcher starts it, with no database. */
@RunWith(RobolectricTestRunner.class)
public class ChatWithAdminTest {
    @Test
    public void opensWithWhiteTitleUpArrowAndIntro() {
        ChatWithAdmin activity = ChatHarness.launch().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Chat with Admin", bar.getTitle().toString());
        // The span over the first character carries the title colour.
        ForegroundColorSpan[] colour = ((Spanned) bar.getTitle()).getSpans(0, 1, ForegroundColorSpan.class);
        assertEquals(Color.WHITE, colour[0].getForegroundColor());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(R.anim.slide_in_up, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.midPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dateText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollButton).getVisibility());
    }

    @Test
    public void scrollingBackShowsJumpButtonWhichReturnsToNewest() {
        // Forty rows overflow the screen, so the list can scroll.
        List<ChatMessages> cached = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            cached.add(new ChatMessages("message " + i, "10:00", "05-Dec-2026", "PRI98036", "true"));
        }
        // The cache under "MyObject" is Gson JSON of ChatMessages, so the screen can show rows
        // without a database.
        ChatHarness.preferences("PRI98036").putBoolean("firstMessageSendOrNot", true)
                .putString("MyObject", new Gson().toJson(cached)).commit();
        ChatWithAdmin activity = ChatHarness.launch().get();
        RecyclerView list = activity.findViewById(R.id.chatRecylerView);
        View jump = activity.findViewById(R.id.scrollButton);
        View date = activity.findViewById(R.id.dateText);

        // A negative dy scrolls back toward older messages from the newest, where the list opens.
        list.scrollBy(0, -400);
        assertEquals(View.VISIBLE, jump.getVisibility());
        assertEquals(View.VISIBLE, date.getVisibility());
        // Scrolling forward 100 px hides both views, even though the list is still 300 px short of
        // the newest.
        list.scrollBy(0, 100);
        assertEquals(View.GONE, jump.getVisibility());
        assertEquals(View.GONE, date.getVisibility());

        list.scrollBy(0, -400);
        jump.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, jump.getVisibility());
        // Position 39 is the last of the 40 rows, so the jump reached the newest message.
        assertEquals(39, ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void upArrowClosesWithSlideDown() {
        ChatWithAdmin activity = ChatHarness.launch().get();
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        ArrayList<View> up = new ArrayList<>();
        // The toolbar's navigation button is found by its content description.
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_out_down, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void noInternetDialogShowsWhileOffline() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A null active network makes the screen start offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<ChatWithAdmin> screen = ChatHarness.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Idling the main looper delivers the broadcast to the receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        // The dialog is fetched again because a new one was built after the earlier dismissal.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pausing the screen dismisses the dialog.
        screen.pause();
        assertFalse(dialog.isShowing());

        screen.stop();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        // After stop, a broadcast builds no new dialog, so the latest dialog is still the one
        // dismissed on pause.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
