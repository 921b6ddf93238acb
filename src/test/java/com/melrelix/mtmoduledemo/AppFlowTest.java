/*
 * Drives the app through Robolectric the way a user reaches a module. tap builds MainActivity,
 * starts a scan, lets 1100 ms pass and clicks the row whose MAC text matches the board; open then
 * lets 500 ms more pass and builds TextMainActivity from the intent MainActivity started. Every
 * screen built through start is kept in OPENED until tearDown makes its handler and its fragments'
 * handlers drop messages, so timers left by one test do not act in the next. setUp resets Phone
 * first, and BatteryDataTest reuses open, text, await and silenceOpened.
 */
package com.melrelix.mtmoduledemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrelix.board.BatteryBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detail screen as the app reaches it: scan, tap a module, then its tabs, dialogs and link.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    /**
     * Static so the static helpers can add to it. start adds each screen and silenceOpened empties
     * it after each test; screens built straight from Robolectric.buildActivity are not in it.
     */
    private static final List<TextMainActivity> OPENED = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @After
    public void tearDown() throws Exception {
        silenceOpened();
    }

    /**
     * Scans and taps the board's row; the connect is still pending.
     */
    static MainActivity tap(BatteryBoard board) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.start_scan).performClick();
        // The list is read only after these 1100 ms of scan time have passed.
        Phone.idle(1100);
        tapRow(main, board);
        return main;
    }

    static void tapRow(MainActivity main, BatteryBoard board) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycle);
        // Only rows the RecyclerView has attached as children are searched, matched by their
        // tv_mac text against the board's address.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (board.address.equals(((TextView) row.findViewById(R.id.tv_mac)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        // A board that is not listed fails the test here rather than later on a null intent.
        throw new AssertionError("no row for " + board.address);
    }

    /**
     * Scan, tap, connect, and the detail screen built from the intent MainActivity started.
     */
    static TextMainActivity open(BatteryBoard board) {
        MainActivity main = tap(board);
        // 500 ms lets the pending connect end; the first test shows that by then the connecting
        // dialog is gone and the next activity has been started.
        Phone.idle(500);
        return start(shadowOf(main).getNextStartedActivity());
    }

    static TextMainActivity start(Intent intent) {
        // The intent carries what MainActivity put in it; the first test relies on the screen
        // showing the board's name from it.
        TextMainActivity screen = Robolectric.buildActivity(TextMainActivity.class, intent).setup().get();
        OPENED.add(screen);
        return screen;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Lets the timers run until the view shows the text, 12 s at most; returns what it shows.
     */
    static String await(Activity screen, int id, String expected) throws InterruptedException {
        // Reads once before waiting, so a view that already shows the text returns at once with no
        // sleep.
        String shown = text(screen, id);
        // 48 rounds of 250 ms real sleep give the 12 s limit, and each round runs what is due with
        // Phone.idle(0). On timeout the last text is returned, so the caller's assertEquals names
        // what was shown.
        for (int i = 0; i < 48 && !expected.equals(shown); i++) {
            Thread.sleep(250);
            Phone.idle(0);
            shown = text(screen, id);
        }
        return shown;
    }

    /**
     * The screens' timers outlive a test and refresh shared views (Fragment1's static MACnumber
     * among them) every second: their handlers are made to drop every message, which also ends
     * the fragments' self-rearming timers.
     */
    static void silenceOpened() throws Exception {
        // Handler hands a message to mCallback first and skips its own handleMessage when the
        // callback returns true. A callback that always returns true therefore silences the
        // handler without replacing it.
        Field callback = Handler.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        Handler.Callback drop = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        };
        // The screen's mHandler is read with getDeclaredField, so it may be private. The
        // fragments' handlers are read with getField, which finds only public fields and throws
        // NoSuchFieldException for a fragment without one, failing tearDown.
        Field own = TextMainActivity.class.getDeclaredField("mHandler");
        own.setAccessible(true);
        for (TextMainActivity screen : OPENED) {
            callback.set(own.get(screen), drop);
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                callback.set(f.getClass().getField("mHandler").get(f), drop);
            }
        }
        // Emptied so the next test does not reach back into screens it did not open.
        OPENED.clear();
    }

    @Test
    public void tapOnListedModuleShowsConnectingThenOpensDetailsWithItsName() {
        BatteryBoard board = Phone.board();
        // Set before the scan, so the listed row, the dialog and the detail screen all carry this
        // name.
        board.name = "BMS-Flow";
        MainActivity main = tap(board);
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        // The message is "Connecting " followed by the board's name.
        assertEquals("Connecting BMS-Flow", shadowOf(connecting).getMessage().toString());

        // After 500 ms the dialog is dismissed and the next started intent names TextMainActivity.
        Phone.idle(500);
        assertFalse(connecting.isShowing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TextMainActivity.class.getName(), next.getComponent().getClassName());
        TextMainActivity screen = start(next);
        assertEquals("BMS-Flow", text(screen, R.id.macNumber));
        assertEquals("v1.0", text(screen, R.id.tv_device_version));
    }

    @Test
    public void tapOnModuleGoneOutOfRangeShowsConnectFail() {
        // Creates the board so the scan lists it; the returned board is not needed here.
        Phone.board();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.start_scan).performClick();
        Phone.idle(1100);
        // Cleared after the list is filled but before the click, so the row exists while its board
        // no longer answers.
        BatteryBoard.clearRange();
        ((RecyclerView) main.findViewById(R.id.recycle)).getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Running only what is already due is enough: the dialog closes and the toast appears
        // without any time passing.
        Phone.idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedToast("Connect fail"));
        // Drains every started intent. Any intent with a component would be a screen, so only
        // implicit ones, such as the permission request, may appear.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull("only the permission request, no screen", started.getComponent());
        }
    }

    @Test
    public void tabTapShowsOnlyItsPageAndTurnsItBlue() {
        TextMainActivity screen = open(Phone.board());
        int[] tabs = {R.id.page_0, R.id.page_1, R.id.page_2};
        View line = screen.findViewById(R.id.main_tab_line);
        // The tab underline is a third of the screen wide, using integer division: a 480-pixel
        // width gives 160.
        int third = screen.getResources().getDisplayMetrics().widthPixels / 3;
        assertEquals(third, line.getLayoutParams().width);
        assertPage(screen, tabs, 0);

        // 1, 2 and back to 0 moves right one tab, then another, then jumps two to the left. After
        // each move the underline's left margin is a third times the page: 0, 160 or 320 on that
        // width.
        int[] order = {1, 2, 0};
        for (int page : order) {
            screen.findViewById(tabs[page]).performClick();
            scrolled(screen);
            assertPage(screen, tabs, page);
            assertEquals(third * page, ((LinearLayout.LayoutParams) line.getLayoutParams()).leftMargin);
        }
    }

    /**
     * The pager's smooth scroll advances only when drawn, and nothing is drawn here: the time
     * passes and the pager is asked to finish it.
     */
    static void scrolled(TextMainActivity screen) {
        // Time passes first, then computeScroll lets the pager finish the scroll, and idle(0) runs
        // anything the finished scroll posted.
        Phone.idle(1000);
        screen.findViewById(R.id.main_pager).computeScroll();
        Phone.idle(0);
    }

    /**
     * Each page has a view of its own: the summary's name, the details' SN, the settings' cell
     * count. A page not made yet, or made beside the screen, counts as not shown.
     */
    private static void assertPage(TextMainActivity screen, int[] tabs, int page) {
        // One view from each page, in tab order.
        int[] marks = {R.id.macNumber, R.id.TextView_SN, R.id.TextView_cellnum};
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < 3; i++) {
            View mark = screen.findViewById(marks[i]);
            // Stays {0, 0} when the view is missing; the mark != null test keeps that from
            // counting as shown.
            int[] at = new int[2];
            if (mark != null) {
                mark.getLocationOnScreen(at);
            }
            // A page counts as shown only if its view exists, is shown and its left edge lies in
            // [0, width). A page laid out beside the current one, at x of width or more or below
            // 0, fails.
            assertEquals("page " + i + " shown", i == page, mark != null && mark.isShown() && at[0] >= 0 && at[0] < width);
            // Only the selected tab's text is blue; the other two must be black.
            assertEquals("tab " + i + " colour", i == page ? Color.BLUE : Color.BLACK,
                    ((TextView) screen.findViewById(tabs[i])).getCurrentTextColor());
        }
    }

    /**
     * The closed screen hands the link's events back to the scan screen, which connects again.
     */
    @Test
    public void droppedLinkClosesTheDetailScreenAndTheScanScreenConnectsAgain() {
        BatteryBoard board = Phone.board();
        MainActivity main = tap(board);
        Phone.idle(500);
        // Built through the controller rather than start, so the test can destroy it itself and it
        // is not in OPENED.
        ActivityController<TextMainActivity> details = Robolectric.buildActivity(TextMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Phone.idle(100);
        // After 100 ms the screen is still open, so the finish below comes from the dropped link.
        assertFalse(details.get().isFinishing());
        board.dropLink();
        Phone.idle(100);
        assertTrue(details.get().isFinishing());
        // Under Robolectric, finishing does not run the later lifecycle callbacks, so the
        // controller drives pause, stop and destroy as a real close would.
        details.pause().stop().destroy();

        // The same MainActivity and its already-listed row are tapped again, with no new scan.
        tapRow(main, board);
        Phone.idle(500);
        assertEquals(new ComponentName(main, TextMainActivity.class), shadowOf(main).getNextStartedActivity().getComponent());
    }

    /**
     * A destroyed detail screen stops polling the board, and its pages stop refreshing.
     */
    @Test
    public void destroyedDetailScreenStopsPollingAndRefreshing() throws Exception {
        BatteryBoard board = Phone.board();
        MainActivity main = tap(board);
        Phone.idle(500);
        // Built through the controller, so silenceOpened never touches this screen: any request
        // after destroy would come from its own timers.
        ActivityController<TextMainActivity> details = Robolectric.buildActivity(TextMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        details.get().findViewById(R.id.page_2).performClick();
        Phone.waitSeconds(3);
        assertFalse(board.requests.isEmpty());
        details.pause().stop().destroy();
        // idle(0) runs what destroy left due before the count is taken, so only later requests
        // count as polling.
        Phone.idle(0);
        int sent = board.requests.size();
        // Two more seconds with not one new request show that polling stopped.
        Phone.waitSeconds(2);
        assertEquals(sent, board.requests.size());
    }

    @Test
    public void backAsksBeforeExitingAndNoKeepsTheScreen() {
        // A screen opened with an empty intent, with no board, gets the plain exit question.
        TextMainActivity unnamed = start(new Intent());
        unnamed.onBackPressed();
        assertEquals("Confirm the exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        TextMainActivity screen = open(Phone.board());
        // With a board linked, the question names the disconnect.
        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Disconnect the Bluetooth link and exit?", shadowOf(dialog).getTitle().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button only closes the dialog; the screen does not finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void batteryButtonOnSummaryOpensTheScanScreen() {
        TextMainActivity screen = open(Phone.board());
        // The summary page's battery button starts the scan screen from the detail screen.
        screen.findViewById(R.id.bt_battery).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
