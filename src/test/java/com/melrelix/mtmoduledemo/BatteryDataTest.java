/*
 * Sets a simulated board's protocol version and hex payloads, opens the detail screen with
 * AppFlowTest.open, and awaits the texts each tab shows once the polling is answered. The tests
 * cover layouts 0x26, 0x52, 0x53 and 0x64, a 0x23 board that streams unasked, a frame rejected by
 * its checksum through RxMsgHandle, and the pause after six unanswered requests. widePage and
 * zeros build the hex strings, and the expected texts follow from those digits by plain
 * arithmetic. Each test starts from Phone.reset(), and tearDown silences every screen open()
 * built.
 */
package com.melrelix.mtmoduledemo;

import android.view.View;
import android.widget.ImageView;

import com.melrelix.board.BatteryBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melrelix.mtmoduledemo.AppFlowTest.await;
import static com.melrelix.mtmoduledemo.AppFlowTest.open;
import static com.melrelix.mtmoduledemo.AppFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a battery sends, polled by the detail screen and shown on its three tabs, for one layout
 * of each parser family; and what the screen does with bad or missing answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryDataTest {
    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Screens from open() are in AppFlowTest's OPENED list, so this silences their handlers
        // too.
        AppFlowTest.silenceOpened();
    }

    private static String zeros(int digits) {
        // A string of digits '\0' characters, each turned into '0'.
        return new String(new char[digits]).replace('\0', '0');
    }

    /**
     * The parameter page of 0x26 and 0x64: CellNum, Addr, EnergyDesign(4), Rsense(4), Vref,
     * PsaveEn, BlanceMode, start volt, diff volt, six voltage values, CurrSProVal(2), six current
     * values (CurrDdelay2 4 digits), eight temperatures.
     */
    private static String widePage(String cells) {
        // With cells "04" the page is 94 hex digits. 03E8 is 1000, shown as 100.0AH; 1068 and 0AF0
        // are 4200 and 2800, the 4.2V and 2.8V limits. Temperature bytes show 40 below their
        // value, so 64 (100) gives 60℃ and the last byte, 1E (30), gives -10℃.
        return cells + "00" + "03E8" + "0064" + "0000" + "00" + "02" + "0D48" + "001E"
                + "1068" + "0064" + "1004" + "0AF0" + "0064" + "0BB8"
                + "09" + "01F4" + "0064" + "03E8" + "0064" + "07D0" + "0032"
                + "5A" + "50" + "28" + "2D" + "64" + "5A" + "14" + "1E";
    }

    private static void assertImage(TextMainActivity screen, int id, int drawable) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so the check is on
        // which image is set, not on its pixels.
        assertEquals(drawable, shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void layout0x26AndSerialNumberShowOnAllThreeTabs() throws Exception {
        BatteryBoard board = Phone.board();
        board.protocolVersion = 0x26;
        board.sn = "BT2026X";
        board.pagePayload = widePage("04");
        // The four cells 0CE4 to 0D02 are 3300 to 3330 and add up to 13260, the 13.26V shown. 00FA
        // is 250, the 2.5A, and 13.26 × 2.5 gives 33.15W. 41 and 3C (65, 60) show as 25℃ and 20℃;
        // 000C and 0007 are 12 discharges and 7 charges.
        board.realtimePayload = "0CE4" + "0CEE" + "0CF8" + "0D02" + zeros(48) + "00FA" + "0000"
                + "41" + "3C" + "00" + "00" + "3001" + "00" + "0000" + "000C" + "0007" + "50";
        TextMainActivity screen = open(board);

        // await lets the timers run until the first answer is shown; the other summary views are
        // then read at once.
        assertEquals("Voltage:13.26V", await(screen, R.id.TextView_Voltage_view, "Voltage:13.26V"));
        assertEquals("Current:2.5A", text(screen, R.id.TextView_Current_view));
        assertEquals("Charging", text(screen, R.id.TextView_State_view));
        assertEquals("Power:33.15W", text(screen, R.id.TextView_Power_view));

        screen.findViewById(R.id.page_1).performClick();
        // The details page's first view is awaited, and the rest are read once it shows.
        assertEquals("Charge count: 7 ", await(screen, R.id.TextView_chgnum, "Charge count: 7 "));
        assertEquals("Discharge count: 12 ", text(screen, R.id.TextView_dchgnum));
        assertEquals("PCB temperature: 25℃", text(screen, R.id.TextView_temp1));
        assertEquals("Cell temperature: 20℃", text(screen, R.id.TextView_temp2));
        assertEquals("Charge current: 2.5A", text(screen, R.id.TextView_chgcurr));
        assertEquals("Voltage:13.26V", await(screen, R.id.TextView_VoltAll, "Voltage:13.26V"));
        assertEquals("SN:BT2026X", text(screen, R.id.TextView_SN));
        assertEquals("Charging", text(screen, R.id.TextView_warn));
        assertEquals("ON", text(screen, R.id.textView1));
        assertEquals("ON", text(screen, R.id.TextView_DisChgState));
        assertImage(screen, R.id.imageView_mos_chg, R.drawable.mos_on);
        assertImage(screen, R.id.imageView_mos_dchg, R.drawable.mos_on);
        assertImage(screen, R.id.imageView_warn, R.drawable.lgreen);
        assertImage(screen, R.id.imageView_energy, R.drawable.battery_8);
        // Idle with both FETs on (bits 12 and 13): the FET labels stay on.
        board.realtimePayload = board.realtimePayload.replace("3001", "3000");
        // The changed payload shows only in a later answer, hence the await; the FET labels are
        // then read at once.
        assertEquals("Running", await(screen, R.id.TextView_warn, "Running"));
        assertEquals("ON", text(screen, R.id.textView1));
        assertEquals("ON", text(screen, R.id.TextView_DisChgState));

        screen.findViewById(R.id.page_2).performClick();
        // The cell count is the parameter page's first byte, 04.
        assertEquals("Cell count: 4", await(screen, R.id.TextView_cellnum, "Cell count: 4"));
        assertEquals("Design capacity: 100.0AH", text(screen, R.id.TextView_energy_design));
        assertEquals("Overvoltage: 4.2V", text(screen, R.id.TextView_chg_volt_pro));
        assertEquals("Undervoltage: 2.8V", text(screen, R.id.TextView_dchg_volt_pro));
        assertEquals("Discharge overcurrent 2 delay: 500ms", text(screen, R.id.TextView_dchg_curr_delay2));
        assertEquals("Discharge under temperature release: -10℃", text(screen, R.id.TextView_dchg_temp_lrel));
    }

    @Test
    public void layout0x52WithCellCountInFrameShowsOnAllThreeTabs() throws Exception {
        BatteryBoard board = Phone.board();
        board.protocolVersion = 0x52;
        board.pagePayload = "00" + "04" + "00" + "07D0" + "0032" + "0000" + "03" + "0000" + "0DAC" + "0014"
                + zeros(44) + "0E42" + "00C8" + "0D48" + "09C4" + "00C8" + "0AF0" + zeros(24)
                + "5F" + "55" + "28" + "2D" + "69" + "5F" + "1E" + "23" + zeros(16)
                + "0BB8" + "0064" + zeros(8) + "1388" + "0064" + zeros(8) + "2710" + "000A"
                + "0000" + "0000" + "13" + zeros(14) + "01" + zeros(4);
        // This layout carries the cell count in the realtime frame, as the 04 before cell values
        // 0CD0 to 0CEE (3280 to 3310, 13.18V in all). 01F4 is 500, the 5.0A shown as discharge;
        // 0021 and 0014 are 33 discharges and 20 charges.
        board.realtimePayload = zeros(14) + "0000" + "04" + "0CD0" + "0CDA" + "0CE4" + "0CEE"
                + "0000" + "01F4" + "02" + "46" + "41" + "0008" + "0002" + "0000" + "0000" + "01"
                + zeros(16) + "0000" + "0021" + "0014" + "3C" + zeros(8);
        TextMainActivity screen = open(board);

        assertEquals("Voltage:13.18V", await(screen, R.id.TextView_Voltage_view, "Voltage:13.18V"));
        // "Current" followed straight by the minus sign marks discharge, where charge uses the
        // colon form.
        assertEquals("Current-5.0A", text(screen, R.id.TextView_Current_view));
        assertEquals("Discharging", text(screen, R.id.TextView_State_view));

        screen.findViewById(R.id.page_1).performClick();
        assertEquals("Charge count: 20 ", await(screen, R.id.TextView_chgnum, "Charge count: 20 "));
        assertEquals("Discharge count: 33 ", text(screen, R.id.TextView_dchgnum));
        // Cell rows use a full-width colon and three decimals.
        assertEquals("Cell 01：3.280V", text(screen, R.id.TextView_vcell0));
        assertEquals("Cell 04：3.310V", text(screen, R.id.TextView_vcell0 + 3));
        // Relies on the cell views' ids following TextView_vcell0 in order: with four cells the
        // fifth view is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.TextView_vcell0 + 4).getVisibility());
        assertEquals("PCB temperature: 30℃", text(screen, R.id.TextView_temp1));
        assertEquals("OFF", text(screen, R.id.textView1));
        assertEquals("ON", text(screen, R.id.TextView_DisChgState));
        assertImage(screen, R.id.imageView_mos_chg, R.drawable.mos_off);
        assertImage(screen, R.id.imageView_mos_dchg, R.drawable.mos_on);
        assertEquals("Undervoltage", text(screen, R.id.TextView_warn));
        assertImage(screen, R.id.imageView_warn, R.drawable.lred);

        screen.findViewById(R.id.page_2).performClick();
        assertEquals("Cell count: 4", await(screen, R.id.TextView_cellnum, "Cell count: 4"));
        assertEquals("Overvoltage: 3.65V", text(screen, R.id.TextView_chg_volt_pro));
        assertEquals("Charge over temperature: 55℃", text(screen, R.id.TextView_chg_temp_hpro));
        assertEquals("Discharge overcurrent 2 delay: 100ms", text(screen, R.id.TextView_dchg_curr_delay2));
        assertEquals("Short circuit voltage: 2.0mV", text(screen, R.id.TextView_cur_short));

        // A temperature alarm alone, in the temperature state word: both tabs name it.
        board.realtimePayload = board.realtimePayload.replace("0008" + "0002" + "0000", "0000" + "0000" + "0100");
        // Both the details warning and the summary state are awaited, as each changes only once
        // the changed frame has been answered.
        screen.findViewById(R.id.page_1).performClick();
        assertEquals("Charge over temperature", await(screen, R.id.TextView_warn, "Charge over temperature"));
        assertImage(screen, R.id.imageView_warn, R.drawable.lred);
        assertEquals("Charge over temperature", await(screen, R.id.TextView_State_view, "Charge over temperature"));
    }

    /**
     * A 0x53 board with 32 cells answers with a realtime frame of 266 characters, in pieces.
     */
    @Test
    public void frameLongerThan250CharactersIsJoinedAndShown() throws Exception {
        BatteryBoard board = Phone.board();
        board.protocolVersion = 0x53;
        board.pagePayload = "00" + "10" + zeros(220);
        // 8 + 6 + 128 (32 cells of 0CE4) + 110 more digits make 252 of payload; with 14 framing
        // characters that gives the 266. The 20 before the cells is the count, 32.
        board.realtimePayload = zeros(8) + "6720" + "20" + new String(new char[32]).replace("\0", "0CE4") + "0000" + "0000"
                + "08" + "4141414141414141" + zeros(16) + "03" + zeros(40) + "0002" + "0003" + "50" + zeros(16);
        TextMainActivity screen = open(board);
        // Both views are read from the one joined frame: the 30th cell value and the 0003 charge
        // count.
        assertEquals("Cell 30：3.300V", await(screen, R.id.TextView_vcell0 + 29, "Cell 30：3.300V"));
        assertEquals("Charge count: 3 ", text(screen, R.id.TextView_chgnum));
    }

    @Test
    public void layout0x64WithCountsFromAddress1ShowsOnAllThreeTabs() throws Exception {
        BatteryBoard board = Phone.board();
        board.boardAddress = 1;
        board.protocolVersion = 0x64;
        board.pagePayload = widePage("03");
        // Three cells, 0E10 to 0E24 (3600 to 3620), add up to 10.83V; 0064 is the 1.0A discharge.
        // 3D (61) shows as the 21℃ cell temperature; 0002 and 0001 are 2 discharges and 1 charge.
        board.realtimePayload = "00000000" + "03" + "0E10" + "0E1A" + "0E24" + "0000" + "0064"
                + "03" + "3F" + "3D" + "3C" + "1006" + "0000" + "0000" + "0002" + "0001" + "5A";
        TextMainActivity screen = open(board);

        assertEquals("Voltage:10.83V", await(screen, R.id.TextView_Voltage_view, "Voltage:10.83V"));
        assertEquals("Current-1.0A", text(screen, R.id.TextView_Current_view));
        assertEquals("Discharging", text(screen, R.id.TextView_State_view));

        screen.findViewById(R.id.page_1).performClick();
        assertEquals("Charge count: 1 ", await(screen, R.id.TextView_chgnum, "Charge count: 1 "));
        assertEquals("Discharge count: 2 ", text(screen, R.id.TextView_dchgnum));
        assertEquals("Cell temperature: 21℃", text(screen, R.id.TextView_temp2));
        assertEquals("Discharge current: 1.0A", text(screen, R.id.TextView_dchgcurr));
        assertEquals("OFF", text(screen, R.id.textView1));
        assertEquals("ON", text(screen, R.id.TextView_DisChgState));
        assertEquals("Overvoltage", text(screen, R.id.TextView_warn));
        assertImage(screen, R.id.imageView_warn, R.drawable.lred);

        screen.findViewById(R.id.page_2).performClick();
        assertEquals("Cell count: 3", await(screen, R.id.TextView_cellnum, "Cell count: 3"));
        // The mode byte 02 in widePage.
        assertEquals("Balance mode: While charging and idle", text(screen, R.id.TextView_blance_mode));
        assertEquals("Discharge over temperature: 60℃", text(screen, R.id.TextView_dchg_temp_hpro));
    }

    /**
     * A 0x23 board is not polled once it has answered; it sends its realtime frame unasked.
     */
    @Test
    public void board0x23StreamsItsDataAndIsNotPolled() throws Exception {
        BatteryBoard board = Phone.board();
        board.protocolVersion = 0x23;
        board.streaming = true;
        // 0064 gives the 1.0A the loop waits for.
        board.realtimePayload = "0CE40CE40CE40CE40CE40CE40CE40CE40CE40CE40CE40CE40CE4" + "0064" + "0000" + "41"
                + "1001" + "00" + "0000" + "0002" + "0009" + "50";
        TextMainActivity screen = open(board);
        // Up to 40 rounds, each of 250 ms real sleep and 250 ms of Phone time, so 10 s of each at
        // most.
        for (int i = 0; i < 40 && !"Current:1.0A".equals(text(screen, R.id.TextView_Current_view)); i++) {
            Thread.sleep(250);
            Phone.idle(250);
        }
        assertEquals("Current:1.0A", text(screen, R.id.TextView_Current_view));
        // Requests are counted once the stream is shown; 12 more rounds, about 3 s, must add none.
        int polled = board.requests.size();
        for (int i = 0; i < 12; i++) {
            Thread.sleep(250);
            Phone.idle(250);
        }
        assertEquals(polled, board.requests.size());
    }

    @Test
    public void frameWithWrongChecksumChangesNothing() throws Exception {
        BatteryBoard silent = Phone.board();
        // At address 7 the board leaves the screen's requests unanswered, as the next test's six
        // show, so only the frames passed to RxMsgHandle below set PrmInfo.
        silent.boardAddress = 7;
        TextMainActivity screen = open(silent);
        // A colon, then 00, 81 and 26, then the four-digit frame length. The 14 framing characters
        // (colon, ten header digits, two checksum digits, tilde) plus 94 page digits give 108,
        // written 006c.
        String head = String.format(":%02x%02x%02x%04x", 0, 0x81, 0x26, 14 + widePage("04").length()) + widePage("04");
        int sum = 0;
        // The sum starts after the colon and covers the rest of the header and the whole page.
        for (int i = 1; i < head.length(); i++) {
            sum += head.charAt(i);
        }
        // The checksum is the one's complement of the sum's low byte, as two lower-case hex
        // digits; sum + 1 makes this one wrong.
        screen.RxMsgHandle(head + String.format("%02x", ~(sum + 1) & 0xFF) + "~");
        // The rejected frame leaves PrmInfo at its "0" values.
        assertEquals("0", PrmInfo.CellNum);
        assertEquals("0", PrmInfo.TempDchgLRelVal);

        screen.RxMsgHandle(head + String.format("%02x", ~sum & 0xFF) + "~");
        // The accepted frame stores the raw hex fields: cell count 04 and the last temperature 1E.
        assertEquals("04", PrmInfo.CellNum);
        assertEquals("1E", PrmInfo.TempDchgLRelVal);
    }

    @Test
    public void sendingPausesAfterSixUnansweredRequestsThenResumes() throws Exception {
        BatteryBoard silent = Phone.board();
        silent.boardAddress = 7;
        open(silent);
        // Up to 10 s of real time for six requests; each round runs due timers with Phone.idle(0).
        for (int i = 0; i < 40 && silent.requests.size() < 6; i++) {
            Thread.sleep(250);
            Phone.idle(0);
        }
        // Exactly six are sent before the screen pauses.
        assertEquals(6, silent.requests.size());
        // The first three requests in sending order; the cycle begins again with :0012 after the
        // pause.
        assertTrue(silent.requests.get(0).startsWith(":0012"));
        assertTrue(silent.requests.get(1).startsWith(":0001"));
        assertTrue(silent.requests.get(2).startsWith(":0101"));

        // A whole second of Phone time adds no request while sending is paused.
        Phone.waitSeconds(1);
        assertEquals(6, silent.requests.size());
        for (int i = 0; i < 40 && silent.requests.size() == 6; i++) {
            Thread.sleep(250);
            Phone.idle(0);
        }
        // A slow machine may hand over two timer ticks in one idle.
        assertTrue(silent.requests.size() >= 9);
        assertTrue(silent.requests.get(6).startsWith(":0012"));
    }
}
