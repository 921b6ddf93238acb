/*
 * Polls a device over a module link with hex-text frames, and shows a three-page swipe screen on
 * top of that. A Timer posts a message every second to mHandler on the main thread. There
 * getSendCmd builds request frames and btsend writes them. Received chunks move to the main thread
 * and pass through RxMsgHandle, rec_data and str_chksum. HandleUART then reads the header and
 * hands the frame to one VerNN parser, chosen by the version byte. The parsers share the offset,
 * cmd, ver485 and len fields and store decoded hex substrings in static PrmInfo and DataInfo
 * fields. onCreate must finish binding, manager lookup and listener setup before the first tick,
 * and onDestroy cancels the timer and hands back the connection listener it replaced.
 */
package com.melrelix.mtmoduledemo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.MTModuleManager;
import com.melrelix.modulekit.ModuleException;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.interfaces.MTModuleListener;
import com.melrelix.modulekit.interfaces.ModuleChangeConnection;
import com.melrelix.modulekit.interfaces.WriteCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own click listener for the three tab labels. All polling and parsing state
 * lives in its fields, so one instance owns one polling session from onCreate to onDestroy.
 */
public class TextMainActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * The three tab labels, in page order 0, 1 and 2. onPageSelected and onClick both rely on this
     * order to match a label to its page.
     */
    @BindView(R.id.page_0)
    TextView text0;
    @BindView(R.id.page_1)
    TextView text1;
    @BindView(R.id.page_2)
    TextView text2;
    /**
     * The indicator bar under the tabs. initWidth sets its width and onPageScrolled sets its left
     * margin, both through LinearLayout.LayoutParams, so its parent in the layout must be a
     * LinearLayout or the casts fail.
     */
    @BindView(R.id.main_tab_line)
    ImageView tab_line;
    @BindView(R.id.main_pager)
    ViewPager mViewPager;

    /**
     * Pages in display order. The position of each fragment in this list is the page number that
     * the tab labels and the indicator use.
     */
    private List<BaseFragment> mFragmentList = new ArrayList<>();
    private PagerSlideAdapter adapter;

    /**
     * Display width in pixels, set once by initWidth during onCreate, before the scroll callback
     * that reads it is attached.
     */
    private int screenWidth;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textactivity_main);
        // Binding must come after setContentView, because the bound views are looked up in that
        // layout. It must also come before initData and initWidth, which use those views at once.
        ButterKnife.bind(this);
        // These instances are created, but the parsers below write PrmInfo and DataInfo fields
        // through the class names, so those fields are static and shared with every other
        // instance.
        mPrmInfo = new PrmInfo();
        mDataInfo = new DataInfo();
        // Registering a sticky subscriber delivers the most recent MessageEvent posted before this
        // point, so BTADDR can already be set before onCreate returns.
        EventBus.getDefault().register(this);// 注册
        Intent intent = getIntent();
        initData();
        // initWidth has to set screenWidth before setListener attaches the scroll callback that
        // reads it. initData needs the bound pager and the fragment manager.
        initWidth();
        setListener();
        Log.e("TAG", "mFragmentList --> Fragment1-onCreate");
        // initManager must run before initListener and before the first timer tick, because both
        // read mtModule and mtModuleManager. No tick can be handled earlier anyway, because
        // mHandler runs on the main thread and that thread is still busy in onCreate.
        initManager();
        // Starts the one-second polling. The first tick comes about one second later and is only
        // counted by handleMessage, so the first frames go out about two seconds after start.
        TimerStart();
        initListener();
        String prBTADDR = PrmInfo.prBTADDR;
        intent.getStringExtra(prBTADDR);
        }

    /**
     * Obtained in initManager. Its connection listener is replaced in initListener and put back in
     * onDestroy.
     */
    private MTModuleManager mtModuleManager;
    private MTModule mtModule;
    private ModuleChangeConnection previousConnection;
    /**
     * Created by TimerOn. onDestroy cancels it, and relies on TimerStart having run in onCreate so
     * that this field is set.
     */
    private Timer timer;
    /**
     * Main-thread sticky subscriber: it receives the latest MessageEvent even if that event was
     * posted before registration. BTADDR is static, so the address outlives this instance.
     * onBackPressed picks its dialog title by whether BTADDR is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void messageEventBus(MessageEvent event) {
        BTADDR = event.prBTADDR_Me;
        Log.e("prBTADDR_Mef1", "prBTADDR_Me:" + BTADDR);
    }

    /**
     * Builds the three pages and opens page 0 with its label in blue. The page listener is
     * attached only later, in setListener, so this first colour is set by hand instead of through
     * onPageSelected.
     */
    private void initData() {
        mFragmentList.add(new Fragment1());
        mFragmentList.add(new Fragment2());
        mFragmentList.add(new Fragment3());
        adapter = new PagerSlideAdapter(getSupportFragmentManager(), mFragmentList);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
        text0.setTextColor(Color.BLUE);
    }
    /**
     * 菜单的点击监听
     */
    private void setListener() {
        // The pager drives both the indicator position, while scrolling, and the label colours,
        // when a page settles.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // arg0 is the index of the page on the left, arg1 the fraction scrolled and arg2
                // the same offset in pixels. Only the pixel offset and the index are used.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab_line
                        .getLayoutParams();
                // A page spans the whole screen while the bar spans a third of it, so the pixel
                // offset is divided by 3. With a 1080-pixel screen, halfway from page 1 to page 2
                // (arg2 = 540) the margin is 540/3 + 360*1 = 540.
                lp.leftMargin = arg2 / 3 + screenWidth / 3 * arg0;
                tab_line.setLayoutParams(lp);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Clearing all three labels first leaves exactly one blue label. The adapter holds
                // only three pages, so every index selects one case.
                resetTextView();
                switch (arg0) {
                    case 0:
                        text0.setTextColor(Color.BLUE);
                        break;
                    case 1:
                        text1.setTextColor(Color.BLUE);
                        break;
                    case 2:
                        text2.setTextColor(Color.BLUE);
                        break;
                }
            }
        });
        // The activity handles these clicks in onClick below.
        text0.setOnClickListener(this);
        text1.setOnClickListener(this);
        text2.setOnClickListener(this);
    }

    /**
     * 重置按钮颜色
     */
    private void resetTextView() {
        text0.setTextColor(Color.BLACK);
        text1.setTextColor(Color.BLACK);
        text2.setTextColor(Color.BLACK);
    }

    /**
     * 初始化屏幕宽度
     */
    private void initWidth() {
        // Reads the display width in pixels through the window manager and gives the indicator a
        // third of it. For example, 1080 pixels give a 360-pixel bar; integer division also turns
        // 1081 into 360.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        screenWidth = dm.widthPixels;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab_line.getLayoutParams();
        lp.width = screenWidth / 3;
        tab_line.setLayoutParams(lp);
    }

    /**
     * 标签栏的点击监听
     */
    @Override
    public void onClick(View v) {
        // A tap only moves the pager. The label colour and the indicator then follow through the
        // page listener set in setListener.
        switch (v.getId()) {
            case R.id.page_0:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.page_1:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.page_2:
                mViewPager.setCurrentItem(2);
                break;
        }
    }




    /**
     * A null mtModule means no module is available: initListener then installs no data listener,
     * btsend drops frames, and onDestroy skips clearing the listener. Every use of mtModule in
     * this class checks for null.
     */
    private void initManager() {
        mtModuleManager = MTModuleManager.getInstance(this);
        mtModule = MTOperate.getInstance().getMtModule();
    }
    /**
     * Tick counter for handleMessage. It is 0 before the first tick and is held at 2 once sending
     * has started; TimerStart resets it to 0.
     */
    int connectdly;
    /**
     * Guarded by TimerTaskFLG, so a second call on the same instance does not create a second
     * Timer. A second Timer would overwrite the timer field and could no longer be cancelled by
     * onDestroy.
     */
    public void TimerStart() {
        if (TimerTaskFLG == 1) return;
        connectdly = 0;
        TimerOn(1000);
        TimerTaskFLG = 1;
    }

    /**
     * Schedules a repeating task on a new Timer's own background thread. The task only posts a
     * message, so all frame building and sending happens on the main thread in mHandler.
     */
    private void TimerOn(int i) {

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                // The only message code the handler acts on.
                message.what = MESSAGE_CMD_SEND;
                // sendMessage queues the message on the main looper. If the main thread stalls,
                // the queued ticks each run handleMessage once when it frees up.
                mHandler.sendMessage(message);
            }
        }, i, i);    //延时i毫秒后，每隔i毫秒执行一次run方法


    }

    /**
     * Installs two callbacks on the module layer: one for received data on the module and one for
     * connection changes on the manager. Each replaces whatever callback was set there before.
     */
    private void initListener() {

        if (mtModule != null) {

            // Without a module there is no receive path, so the parsers never run and CommErrorCnt
            // is never reset by incoming data.
            mtModule.setMTModuleListener(new MTModuleListener() {
                @Override
                public void didReceiveData(final byte[] bytes) {
                    // The module may call back on another thread. Posting to the UI thread means
                    // RxStr, REC_STR and the parser fields are touched only from the main thread,
                    // the same thread on which mHandler sends.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // new String(bytes) decodes with the platform default charset. Frames
                            // are hex digits plus ':' and '~', so any ASCII-compatible charset
                            // gives the same text. A chunk may hold part of a frame or several
                            // frames; RxMsgHandle puts them back together.
                            String str = new String(bytes);
                            RxMsgHandle(str);
                        }
                    });
                }
            });
        }

        // The listener replaced here gets its place back when this screen is destroyed.
        previousConnection = mtModuleManager.getModuleChangeConnection();
        // Closes this screen when a connect attempt fails or the link drops. All other states fall
        // through the switch and change nothing.
        mtModuleManager.setModuleChangeConnection(new ModuleChangeConnection() {
            @Override
            public void onDeviceChangeStatus(MTModule module, ConnectionState status) {
                switch (status) {
                    case DeviceLinkStatus_ConnectFailed:
                    case DeviceLinkStatus_Disconnect:
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering lets EventBus drop its reference to this activity, so no later
        // MessageEvent reaches a destroyed screen.
        EventBus.getDefault().unregister(this);
        // Polling stops, and the module and the manager no longer call this screen.
        timer.cancel();
        if (mtModule != null) {
            mtModule.setMTModuleListener(null);
        }
        mtModuleManager.setModuleChangeConnection(previousConnection);
        super.onDestroy();
    }

    //Handler定義
    private final Handler mHandler = new Handler() {
        // The Handler is created as a field, so it binds to the looper of the thread that
        // constructs the activity, which is the main thread, and handleMessage runs there. An
        // accepted tick sends at most three frames: the SN request, then either two page requests
        // or three realtime requests.
        @Override
        public void handleMessage(Message msg) {
            // 首次触发只计数，之后每次都发送
            if (connectdly++ >= 1) {

                // Holding the counter at 2 stops it from growing on every tick while it still
                // passes the >= 1 test.
                connectdly = 2;
            } else return;

            if (msg.what == MESSAGE_CMD_SEND) {
                String data = new String();
                // While the last parsed frame carried version byte 0x23, ticks send nothing at
                // all. ver485 changes only when another frame is parsed.
                if (ver485 == 0x23) {
                    return;
                }


                // This is a reference comparison with the literal. It holds while Send_mark_SN
                // still refers to the same "0" string instance. HandleUART assigns "1" after an SN
                // reply, and from then on this request is no longer sent.
                if (PrmInfo.Send_mark_SN == "0") {
                    // The request logged as the SN command, sent to address 0 with an empty
                    // payload.
                    data = getSendCmd(0, 0x12, 0, "");
                    btsend(data);
                    Log.e("SN指令", "SN指令" + data);
                    Log.e("SN指令", "Send_mark_SN" + PrmInfo.Send_mark_SN);
                }
                // Until a parameter-page reply has assigned PrmInfo.CellNum, each tick asks
                // addresses 0 and 1 for the page (cmd 1) and returns, so the realtime requests
                // below wait for that reply. For example, getSendCmd(0, 1, 0, "") yields
                // ":000100000ee9~".
                if (PrmInfo.CellNum == "0") {
                    data = getSendCmd(0, 1, 0, "");
                    btsend(data);
                    String data1 = getSendCmd(1, 1, 0, "");
                    btsend(data1);
                    Log.e("兼容 V82.V100", "保护兼容 V82.V100" + data);
                    return;
                }

                // Realtime requests (cmd 2). The third argument fills the same header slot that
                // HandleUART reads back as ver485. In a reply, the values used here, 0x53 and
                // 0x26, select Ver83 and Ver38. Each tick that reaches this point makes three
                // btsend calls, so two such ticks without any received data bring CommErrorCnt to
                // 6.
                data = getSendCmd(0, 2, 0x53, "");
                btsend(data);
                data = getSendCmd(0, 2, 0, "");
                btsend(data);
                String data2 = getSendCmd(1, 2, 0x26, "");
                btsend(data2);
                Log.e("兼容 V82.V100", "实时兼容 V82.V100" + data);
            }
        }
    };
    /**
     * Number of sends since the last received chunk. btsend adds 1 per frame, RxMsgHandle sets it
     * back to 0, and once it passes 5 btsend starts the pause described there.
     */
    int CommErrorCnt;

    /**
     * Receive accumulator for RxMsgHandle. btsend empties it before each send, so any part of a
     * reply that is still buffered at that moment is dropped.
     */
    String RxStr = "";

    /**
     * Working value for getSendCmd. Because it is a field, it keeps the last outgoing checksum
     * after the call returns.
     */
    int chksum = 0x00;
    /**
     * Set to 1 while btsend is pausing: during that time it counts CommErrorCnt down instead of
     * sending.
     */
    private int ErrorFlg = 0;
    private int ConnectCnt = 0;

    /**
     * Receives the SN text from an SN reply, alongside the static SN field.
     */
    public SNInfo mSNInfo = new SNInfo();

    /**
     * The text after the SN in an SN reply, up to the checksum. It is null when the reported SN
     * length is 0.
     */
    private String product_name = null;
    /**
     * Makes the block at the end of HandleUART run at most once per instance. It is only ever set
     * to true.
     */
    boolean NetStartFlg = false;
    /**
     * Builds one request frame as text: ':' first, then address, command and offset as two hex
     * digits each, a length, the payload, a two-digit checksum and '~'. Integer.toHexString gives
     * lowercase digits with no leading zeros, so each byte field is zero-padded by hand (5 becomes
     * "05", 0x53 becomes "53"). This assumes each of the three values fits in 0–255.
     */
    public String getSendCmd(int Addr, int cmd, int offset, String data) {

        String data1 = new String();

        // The ':' is appended together with the address's padding zero, which is why the checksum
        // loop below starts at index 1, to skip the ':'.
        if (Addr <= 15) data1 += ":" + 0;
        else data1 += ":";
        data1 += Integer.toHexString(Addr);   //,02X

        if (cmd <= 15) data1 += 0;
        data1 += Integer.toHexString(cmd);   // ,02X

        if (offset <= 15) data1 += 0;
        data1 += Integer.toHexString(offset);   // ,02X

        // 14 is the fixed part of a frame: ':' plus ten header digits plus two checksum digits
        // plus '~'. So len is the total number of characters in the frame, and an empty payload
        // gives 14, written as "000e".
        int len = 7 + 7 + data.length();
        // Zero-pads the length by comparing it with thresholds. For 14 all three tests hold and
        // the field becomes "000e"; for 0x100 only the first test holds, giving "0100".
        if (len < 0xFFF) data1 += 0;
        if (len < 0xFF) data1 += 0;
        if (len < 0xF) data1 += 0;
        data1 += Integer.toHexString(len);   // ,02X
        data1 += data;

        // Adds the character code of every character after ':' (header and payload) modulo 256.
        // For ":000100000e" that is eight '0' (48 each), one '1' (49) and one 'e' (101): 534,
        // whose low byte is 22. str_chksum repeats this sum on replies.
        chksum = 0x00;
        for (int i = 1; i < data1.length(); i++) {
            chksum = chksum + data1.substring(i, i + 1).getBytes()[0];
            chksum &= 0xff;
        }

        // ~ flips every bit of the int, and the mask keeps the low byte, so 22 becomes 233,
        // written "e9". The finished frame is ":000100000ee9~".
        chksum = ~chksum;
        chksum &= 0xff;
        // Pads a checksum below 16 to two digits; for example 10 becomes "0a".
        if (chksum <= 15) data1 += 0;
        data1 += Integer.toHexString(chksum);   // ,02X
        data1 += "~";

        return data1;
    }


    //发送字符串
    public void btsend(String str) {

        // Encodes a frame as UTF-8 and writes it to the module, after a back-off check. Every send
        // raises CommErrorCnt, and RxMsgHandle resets it whenever any chunk arrives, so the count
        // measures sends that got no data back.
        byte[] send;

        RxStr = "";
        // Trace with no replies: six sends leave CommErrorCnt at 6. The seventh call sets
        // ErrorFlg, counts down to 5 and returns. The next five calls count down 4, 3, 2, 1, 0 and
        // clear ErrorFlg at 0. So six calls in a row send nothing, then sending resumes.
        if (CommErrorCnt > 5) {
            ErrorFlg = 1;
            Log.i("btsent", "mService.disconnect();");
        }
        if (ErrorFlg == 1) {
            CommErrorCnt--;
            if (CommErrorCnt <= 0) ErrorFlg = 0;
            return;
        }

        // Counted before the write, so a frame dropped because mtModule is null still counts as
        // unanswered.
        CommErrorCnt++;

        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run. For these ASCII frames the bytes match the characters one to one.
            send = str.getBytes("UTF-8");
            if (mtModule != null) {
                // Whether a write succeeded is not counted anywhere. Only the absence of received
                // data raises CommErrorCnt.
                mtModule.writeData(send, new WriteCallback() {
                    @Override
                    public void write(boolean b, ModuleException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (b) {

                                } else {

                                }
                            }
                        });
                    }
                });
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    //BT字符串接收处理
    public void RxMsgHandle(String str) {

        // First assembly stage, run on the main thread. Any chunk, complete or not, resets the
        // send back-off count. The buffer counts as complete when it starts with ':' and ends with
        // '~'. A buffer that ends with '~' but starts with something else stays and keeps growing
        // until btsend clears it.
        CommErrorCnt = 0;
        String NewStr;

        RxStr += str;
        NewStr = RxStr;
        Log.i("StringNewStr", "" + NewStr.length());
        // Example: chunks ":000100" and then "000ee9~". After the first chunk the buffer does not
        // end with '~' and is kept. After the second, ":000100000ee9~" goes to rec_data and the
        // buffer is emptied.
        if (NewStr.substring(NewStr.length() - 1, NewStr.length()).equals("~")
                && NewStr.substring(0, 1).equals(":")) {
            // In a long complete buffer holding more than one ":", only the text from the first
            // ":" up to just before the last ":" is passed on, and the rest is discarded.
            if (NewStr.length() > 250 && NewStr.lastIndexOf(':') > NewStr.indexOf(':')) {

                String str2;
                str2 = NewStr.substring(NewStr.indexOf(':'), NewStr.lastIndexOf(':'));
                Log.i("BTRXsubstring:~", str2);
                rec_data(str2);
                RxStr = "";
            } else {
                // A complete buffer of at most 250 characters, or one holding a single ':', is
                // passed on whole.
                rec_data(NewStr);
                Log.i("BTRX rec_data(NewStr):", NewStr);
                RxStr = "";
            }
        } else {
            // An incomplete buffer over 250 characters holding more than one ":" is cut the same
            // way and passed on, and the buffer is cleared; one long frame is kept until its "~".
            if (NewStr.length() > 250 && NewStr.lastIndexOf(':') > NewStr.indexOf(':')) {
                String str2;
                str2 = NewStr.substring(NewStr.indexOf(':'), NewStr.lastIndexOf(':'));
                Log.w("BTRX>250:", str2);
                rec_data(str2);
                RxStr = "";
            }
        }

    }
    //数据接收处理

    static String REC_STR;
    /**
     * Second assembly stage, kept in the static REC_STR. Text starting with ':' restarts it and
     * other text is appended. Once it ends with '~', it is handled only if it also starts with ':'
     * and the checksum matches. It is cleared either way, so a frame that fails the check is
     * discarded and only the next timer tick asks again.
     */
    public void rec_data(String str) {
        String NewStr;

        Log.i("BTRXsubstring-str", str);
        if (str.substring(0, 1).equals(":")) {
            REC_STR = str;
        } else REC_STR += str;
        NewStr = REC_STR;
        if (NewStr.substring(NewStr.length() - 1, NewStr.length()).equals("~")) {
            if (NewStr.substring(0, 1).equals(":")) {
                if (str_chksum(REC_STR) == 0x00) {
                    HandleUART(REC_STR);
                }
            }
            REC_STR = "";
        }
    }
    /**
     * Command byte of the frame being parsed. HandleUART and each VerNN set it from the header.
     */
    int cmd;
    //Checksum累加
    public int str_chksum(String str) {
        // Recomputes the getSendCmd checksum over the characters between ':' and the final three
        // (two checksum digits and '~'), then compares it with those two digits read as hex.
        // Returns 0 on a match and 1 otherwise. Since + binds tighter than &, each step is (sum +
        // s[j]) & 0xff, and ^ 0xff on one byte equals ~ followed by the mask. For
        // ":000100000ee9~": sum 22, inverted 233, and "e9" is also 233, so the result is 0.
        char s[] = str.toCharArray();
        int len = str.length();
        int sum = 0x00;
        for (int j = 1; j < len - 3; j++) {
            sum = sum + s[j] & 0xff;
        }
        sum ^= 0xff;
        sum &= 0xff;
        int rec_sum = Integer.parseInt(str.substring(len - 3, len - 1), 16);

        if (sum == rec_sum) return 0x00;
        return 0x01;
    }
    /**
     * Read position in the frame text, shared by HandleUART and the parsers. Each parser resets it
     * to 1, just past ':', and advances it by each field's width.
     */
    int offset;
    /**
     * Address from the last parsed header. A non-zero value triggers the once-only block at the
     * end of HandleUART.
     */
    public int AddrCurrent;
    /**
     * Version byte of the last parsed frame. It chooses the parser and, when it is 0x23, makes
     * handleMessage send nothing.
     */
    int ver485;

    /**
     * SN length from the last SN reply. It stays 0 until such a reply arrives.
     */
    int SNlen;
    /**
     * Length field of the last header, which is the total frame size as getSendCmd counts it. The
     * parsers find fields by fixed positions and do not consult it.
     */
    int len;
    //数据内容处理
    public void HandleUART(String str) {
        // Reads the header shared by all frames: address at characters 1–2, command at 3–4,
        // version at 5–6 and length at 7–10, leaving offset at 11, where the payload starts. SN
        // replies (cmd 0x92) are decoded here. Any other frame goes to the parser for its version
        // byte, and that parser reads the same header again. A version byte not listed below is
        // ignored.
        Log.i("TAG-str", str);

        offset = 1;

        AddrCurrent = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;

        len = Integer.parseInt(str.substring(offset, offset + 4), 16);
        offset += 4;

        Log.i("TAG", "CMD=" + Integer.toHexString(cmd));

        //SN指令
        if (cmd == 0x92) {
            // SN payload: two hex digits giving the length, that many SN characters, then the
            // product name up to the checksum. For example, a payload starting "04ABCD" gives
            // SNlen 4 and SN "ABCD", and the name is the rest of the frame minus its last three
            // characters.
            SNlen = Integer.parseInt(str.substring(offset, offset + 2), 16);
            offset += 2;
            mSNInfo.setStr_SN(str.substring(offset, offset + SNlen));
            SN = str.substring(offset, offset + SNlen);
            Log.i("BTRX:product_SN", SN);
            // Setting "1" makes the SN check in handleMessage false, so the SN request stops after
            // the first answer.
            PrmInfo.Send_mark_SN = "1";
            offset += SNlen;
            if (SNlen != 0) {
                product_name = str.substring(offset, str.length() - 3);
            }else {
                product_name = null;
            }
            Log.i("BTRX:", "product_name"+product_name );
            return;
        }else 
        Log.i("12", "VER=" + String.valueOf(ver485));
        // The method names give the version byte in decimal: 0x10 is 16, 0x26 is 38, 0x52 is 82
        // and 0x66 is 102.
        if (ver485 == 0x10) Ver16(str);
        else if (ver485 == 0x26) Ver38(str);
        else if (ver485 == 0x27) Ver39(str);
        else if (ver485 == 0x31) Ver49(str);
        else if (ver485 == 0x23) Ver35(str);
        else if (ver485 == 0x32) Ver50(str);
        else if (ver485 == 0x52) Ver82(str);
        else if (ver485 == 0x53) Ver83(str);
        else if (ver485 == 0x64) Ver100(str);
        else if (ver485 == 0x65) Ver101(str);
        else if (ver485 == 0x66) Ver102(str);
        // Runs on the first non-SN frame whose address is not 0, and not again for this instance.
        // The replacement SN texts below are applied only when SN_ADDR is not null.
        if(AddrCurrent !=0&&!NetStartFlg){
            NetStartFlg=true;
            
            if(SN_ADDR != null){
                if(SNlen == 0|| len ==0){
                    SN = "bms Not Written sn";
                    product_name = "unknown";
                }else{
                    SN = "sn Read exception";
                }
            }
                
        }
        

    }
    /**
     * Static, so the last SN read outlives this activity. HandleUART and SNpare write it.
     */
    public static String SN;

    /**
     * Layout for version 0x10. Parameter pages (cmd 0x81) fill PrmInfo, with EnergyDesign, Rsense
     * and CurrDdelay2 only two digits wide in this layout. Realtime frames (cmd 0x82) fill 16 cell
     * voltages, two currents, four temperatures, state and counters. cmd 0x80 and anything else
     * change nothing. Values are kept as hex text; nothing is converted here.
     */
    private void Ver16( String NewStr) {
        // Starting again at 1 re-reads the header HandleUART already read and leaves offset at 11,
        // at the payload.
        offset = 1;

        AddrCurrent = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;

        len = Integer.parseInt(NewStr.substring(offset, offset + 4), 16);
        offset += 4;

        switch (cmd) {
            case 0x80: //Realtime
            {
                break;
            }
            case 0x81: { //Page
                // Parameter positions: CellNum 11–12, Addr 13–14, EnergyDesign 15–16, Rsense
                // 17–18, Vref 19–22. Each later field starts where the previous one ended, so one
                // wrong width shifts every field after it.
                PrmInfo.CellNum = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Addr = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.EnergyDesign = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Rsense = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Vref = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.PsaveEn = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceMode = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceStartVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.BlanceDiffVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrSProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.CurrCProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrCdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal1 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay1 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal2 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay2 = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                break;
            }

            case 0x82: {  //Realtime
                // Positions in this realtime layout: cells 11–74 (16 × 4), CurrC 75–78, CurrD
                // 79–82, temperatures 83–90, WorkState 91–94, Alarm 95–96, BlanceState 97–100,
                // DchgNum 101–104, ChgNum 105–108, pEng 109–110. A full frame is therefore 114
                // characters with checksum and '~'; a shorter one makes substring throw
                // StringIndexOutOfBoundsException.
                for (int i = 0; i < 16; i++) {
                    DataInfo.Vcell[i] = NewStr.substring(offset, offset + 4);
                    offset += 4;
                }
                DataInfo.CurrC = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = NewStr.substring(offset, offset + 4);
                offset += 4;
                for (int i = 0; i < 4; i++) {
                    DataInfo.Temperature[i] = NewStr.substring(offset, offset + 2);
                    offset += 2;
                }
                DataInfo.WorkState = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Alarm = NewStr.substring(offset, offset + 2);
                offset += 2;
                DataInfo.BlanceState[0] = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.DchgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.ChgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.pEng = NewStr.substring(offset, offset + 2);
                offset += 2;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Layout for version 0x26. Fields come in the same order as in Ver16, but EnergyDesign, Rsense
     * and CurrDdelay2 are four digits wide, so the later parameters sit 2, 4 and finally 6
     * characters further on. The realtime layout is the same as Ver16's.
     */
    private void Ver38(String NewStr) {
        offset = 1;

        AddrCurrent = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;

        len = Integer.parseInt(NewStr.substring(offset, offset + 4), 16);
        offset += 4;

        switch (cmd) {
            case 0x80: //Realtime
            {
                break;
            }
            case 0x81: { //Page
                PrmInfo.CellNum = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Addr = (NewStr.substring(offset, offset + 2));
                offset += 2;
                // Four digits here, against two in Ver16, which moves every following parameter by
                // 2.
                PrmInfo.EnergyDesign = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Rsense = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Vref = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.PsaveEn = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceMode = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceStartVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.BlanceDiffVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrSProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.CurrCProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrCdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal1 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay1 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal2 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay2 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.TempChgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                break;
            }

            case 0x82: {  //Realtime
                for (int i = 0; i < 16; i++) {
                    DataInfo.Vcell[i] = NewStr.substring(offset, offset + 4);
                    offset += 4;
                }
                DataInfo.CurrC = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = NewStr.substring(offset, offset + 4);
                offset += 4;
                for (int i = 0; i < 4; i++) {
                    DataInfo.Temperature[i] = NewStr.substring(offset, offset + 2);
                    offset += 2;
                }
                DataInfo.WorkState = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Alarm = NewStr.substring(offset, offset + 2);
                offset += 2;
                DataInfo.BlanceState[0] = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.DchgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.ChgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.pEng = NewStr.substring(offset, offset + 2);
                offset += 2;
                break;
            }
        }
    }

    /**
     * Layout for version 0x27. Parameters are the same as in Ver38. Realtime is the same as Ver16,
     * plus a four-digit RepairCells field after pEng, which makes a full frame 4 characters
     * longer.
     */
    private void Ver39(String NewStr) {
        offset = 1;

        AddrCurrent = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;

        len = Integer.parseInt(NewStr.substring(offset, offset + 4), 16);
        offset += 4;

        switch (cmd) {
            case 0x80: //Realtime
            {
                break;
            }
            case 0x81: { //Page
                PrmInfo.CellNum = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Addr = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.EnergyDesign = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Rsense = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Vref = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.PsaveEn = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceMode = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceStartVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.BlanceDiffVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrSProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.CurrCProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrCdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal1 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay1 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal2 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay2 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.TempChgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                break;
            }

            case 0x82: {  //Realtime
                for (int i = 0; i < 16; i++) {
                    DataInfo.Vcell[i] = NewStr.substring(offset, offset + 4);
                    offset += 4;
                }
                DataInfo.CurrC = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = NewStr.substring(offset, offset + 4);
                offset += 4;
                for (int i = 0; i < 4; i++) {
                    DataInfo.Temperature[i] = NewStr.substring(offset, offset + 2);
                    offset += 2;
                }
                DataInfo.WorkState = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Alarm = NewStr.substring(offset, offset + 2);
                offset += 2;
                DataInfo.BlanceState[0] = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.DchgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.ChgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.pEng = NewStr.substring(offset, offset + 2);
                offset += 2;
                DataInfo.RepairCells = NewStr.substring(offset, offset + 4);
                offset += 4;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Layout for version 0x31. Parameters are the same as in Ver38. Realtime frames begin with
     * seven two-digit clock fields before the Ver16 realtime fields.
     */
    private void Ver49(String NewStr) {
        offset = 1;

        AddrCurrent = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        len = Integer.parseInt(NewStr.substring(offset, offset + 4), 16);
        offset += 4;

        switch (cmd) {
            case 0x80: //Realtime
            {
                break;
            }
            case 0x81: { //Page
                PrmInfo.CellNum = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Addr = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.EnergyDesign = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Rsense = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Vref = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.PsaveEn = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceMode = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceStartVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.BlanceDiffVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrSProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.CurrCProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrCdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal1 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay1 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal2 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay2 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.TempChgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                break;
            }

            case 0x82: {  //Realtime
                // The clock fields take characters 11–24, so the cell voltages start at 25 instead
                // of 11.
                DataInfo.Rtc_Year = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Month = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Date = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Weekday = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Hours = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Minutes = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Seconds = (NewStr.substring(offset, offset + 2));
                offset += 2;


                for (int i = 0; i < 16; i++) {
                    DataInfo.Vcell[i] = NewStr.substring(offset, offset + 4);
                    offset += 4;
                }
                DataInfo.CurrC = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = NewStr.substring(offset, offset + 4);
                offset += 4;
                for (int i = 0; i < 4; i++) {
                    DataInfo.Temperature[i] = NewStr.substring(offset, offset + 2);
                    offset += 2;
                }
                DataInfo.WorkState = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Alarm = NewStr.substring(offset, offset + 2);
                offset += 2;
                DataInfo.BlanceState[0] = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.DchgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.ChgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.pEng = NewStr.substring(offset, offset + 2);
                offset += 2;
                break;

            }
        }

    }

    /**
     * Layout for version 0x23. Its realtime frame carries 13 cell voltages and a single
     * temperature. Parameter pages and cmd 0x80 are accepted but nothing is read from them.
     */
    private void Ver35(String NewStr) {
        offset = 1;

        AddrCurrent = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;

        len = Integer.parseInt(NewStr.substring(offset, offset + 4), 16);
        offset += 4;

        switch (cmd) {
            case 0x82: {  //Realtime
                // Cells 13–15 are set to "0" (Integer.toHexString(0)), so values left from a
                // 16-cell layout are not shown. Temperature[1] to [3] are not touched and keep
                // earlier values.
                DataInfo.Vcell[13] = Integer.toHexString(0);
                DataInfo.Vcell[14] = Integer.toHexString(0);
                DataInfo.Vcell[15] = Integer.toHexString(0);
                for (int i = 0; i < 13; i++) {
                    DataInfo.Vcell[i] = NewStr.substring(offset, offset + 4);
                    offset += 4;
                }
                // Positions: cells 11–62, CurrC 63–66, CurrD 67–70, temperature 71–72, WorkState
                // 73–76, then Alarm, BlanceState, DchgNum, ChgNum and pEng up to 92. A full frame
                // is 96 characters.
                DataInfo.CurrC = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Temperature[0] = NewStr.substring(offset, offset + 2);
                offset += 2;
                DataInfo.WorkState = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Alarm = NewStr.substring(offset, offset + 2);
                offset += 2;
                DataInfo.BlanceState[0] = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.DchgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.ChgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.pEng = NewStr.substring(offset, offset + 2);
                offset += 2;
                break;
            }
            case 0x80: //Realtime
            {
                break;
            }
            case 0x81: { //Page
                break;
            }
        }
    }

    /**
     * Layout for version 0x32. Parameter widths are the same as in Ver16, with two-digit
     * EnergyDesign, Rsense and CurrDdelay2. Realtime has Ver49's clock fields, plus a four-digit
     * VoltSum before the cells and a four-digit PwmHZ after pEng.
     */
    private void Ver50(String NewStr) {
        offset = 1;

        AddrCurrent = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;

        len = Integer.parseInt(NewStr.substring(offset, offset + 4), 16);
        offset += 4;

        switch (cmd) {
            case 0x80: //Realtime
            {
                break;
            }
            case 0x81: { //Page
                PrmInfo.CellNum = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Addr = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.EnergyDesign = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Rsense = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Vref = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.PsaveEn = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceMode = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceStartVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.BlanceDiffVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrSProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.CurrCProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrCdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal1 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay1 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal2 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay2 = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                break;
            }

            case 0x82: {  //Realtime
                DataInfo.Rtc_Year = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Month = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Date = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Weekday = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Hours = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Minutes = (NewStr.substring(offset, offset + 2));
                offset += 2;
                DataInfo.Rtc_Seconds = (NewStr.substring(offset, offset + 2));
                offset += 2;

                // VoltSum at 25–28 moves the first cell voltage to 29.
                DataInfo.VoltSum = NewStr.substring(offset, offset + 4);
                offset += 4;

                for (int i = 0; i < 16; i++) {
                    DataInfo.Vcell[i] = NewStr.substring(offset, offset + 4);
                    offset += 4;
                }
                DataInfo.CurrC = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = NewStr.substring(offset, offset + 4);
                offset += 4;
                for (int i = 0; i < 4; i++) {
                    DataInfo.Temperature[i] = NewStr.substring(offset, offset + 2);
                    offset += 2;
                }
                DataInfo.WorkState = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Alarm = NewStr.substring(offset, offset + 2);
                offset += 2;
                DataInfo.BlanceState[0] = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.DchgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.ChgNum = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.pEng = NewStr.substring(offset, offset + 2);
                offset += 2;
                DataInfo.PwmHZ = NewStr.substring(offset, offset + 4);
                offset += 4;
                break;
            }
        }

    }

    private String SN_ADDR = null;
    /**
     * Layout for version 0x52. The parameter page puts Addr before CellNum and steps over fields
     * this screen does not store by advancing offset without reading them. Each skip width must
     * stay exact, because every later field is found only by its position.
     */
    private void Ver82(String NewStr) {
        Log.i("Ver82--", NewStr);
        offset = 1;

        AddrCurrent = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(NewStr.substring(offset, offset + 2), 16);
        offset += 2;

        len = Integer.parseInt(NewStr.substring(offset, offset + 4), 16);
        offset += 4;

        switch (cmd) {
            case 0x81: { //Page

                // Positions: Addr 11–12, CellNum 13–14, a skipped pair 15–16, EnergyDesign 17–20,
                // Rsense 21–24, Vref 25–28, BlanceMode 29–30, a skip of four, BlanceStartVolt
                // 35–38, BlanceDiffVolt 39–42.
                PrmInfo.Addr = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.CellNum = (NewStr.substring(offset, offset + 2));
                offset += 2;
                //单体节数，显示即可
                Log.e("设置", PrmInfo.CellNum.toString());
                offset += 2;
                PrmInfo.EnergyDesign = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Rsense = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Vref = (NewStr.substring(offset, offset + 4));
                offset += 4;

                PrmInfo.BlanceMode = (NewStr.substring(offset, offset + 2));
                offset += 2;
                offset += 4;
                PrmInfo.BlanceStartVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.BlanceDiffVolt = (NewStr.substring(offset, offset + 4));
                offset += 4;
                // 44 unread characters (16 + 12 + 16) lie between BlanceDiffVolt and VoltHProVal,
                // so VoltHProVal starts at 87.
                offset += 16;
                offset += 12;
                offset += 16;

                PrmInfo.VoltHProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLRelVal = (NewStr.substring(offset, offset + 4));
                offset += 4;

                // 24 unread characters come before the temperature limits.
                offset += 24;

                PrmInfo.TempChgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLProVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLRelVal = (NewStr.substring(offset, offset + 2));
                offset += 2;
                // 16 unread characters separate the temperature limits from the charge-current
                // limit.
                offset += 16;

                PrmInfo.CurrCProVal = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrCdelay = (NewStr.substring(offset, offset + 4));
                offset += 4;
                offset += 8;

                PrmInfo.CurrDProVal1 = (NewStr.substring(offset, offset + 4));      
                offset += 4;
                PrmInfo.CurrDdelay1 = (NewStr.substring(offset, offset + 4));
                offset += 4;

                offset += 8;

                PrmInfo.CurrDProVal2 = (NewStr.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay2 = (NewStr.substring(offset, offset + 4));
                Log.e("mPrmInfo.CurrDdelay2", PrmInfo.CurrDdelay2.toString());
                offset += 4;

                // Read only in this layout.
                PrmInfo.CD_PRO_LOCK2 = (NewStr.substring(offset, offset + 4));
                offset += 4;

                offset += 4;
    
                // In this layout CurrSProVal is two digits and comes after the discharge limits,
                // not before CurrCProVal as in the older layouts.
                PrmInfo.CurrSProVal = (NewStr.substring(offset, offset + 2));   
                offset += 2;
                Log.e("mPrmInfo.CurrSProVal", PrmInfo.CurrSProVal.toString());

                offset += 6;

                offset += 8;

                PrmInfo.PsaveEn = (NewStr.substring(offset, offset + 2));        
                Log.e("mPrmInfo.PsaveEn", PrmInfo.PsaveEn.toString());
                offset += 2;

                offset += 4;
                break;
            }

            // After the header, 14 characters are skipped, so VoltSum is at 25–28 and the cell
            // count at 29–30. In this layout the cell and temperature counts come from the frame
            // as two hex digits each instead of being fixed.
            case 0x82: {  //Realtime
                offset += 14;

                DataInfo.VoltSum = NewStr.substring(offset, offset + 4);
                offset += 4;

                //电芯数量
                String str = NewStr.substring(offset, offset + 2);
                offset += 2;
                DataInfo.cellnum_str = str;
                // For example, "10" means 16 cells and "0d" means 13. Cells beyond Vcell's length
                // are not stored but are still consumed, so later fields stay in place. A count of
                // 0 reads no cells.
                int cellnum = Integer.parseInt(str, 16);
                Log.e("实时 cellnum_str","" + DataInfo.cellnum_str);
                for (int i = 0; i < cellnum; i++) {
                    if (i < DataInfo.Vcell.length) {
                        DataInfo.Vcell[i] = NewStr.substring(offset, offset + 4);
                    }
                    offset += 4;
                }
                DataInfo.CurrC = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = NewStr.substring(offset, offset + 4);
                offset += 4;
                //温度节数
                str = NewStr.substring(offset, offset + 2);
                // Same rule for temperatures: each one is two digits, and entries beyond the array
                // are skipped but consumed.
                int num = Integer.parseInt(str, 16);
                offset += 2;
                for (int i = 0; i < num; i++) {
                    if (i < DataInfo.Temperature.length) {
                        DataInfo.Temperature[i] = NewStr.substring(offset, offset + 2);
                    }
                    offset += 2;
                }
                //电压 电流 温度 状态
                DataInfo.Vstate = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Cstate = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Tstate = NewStr.substring(offset, offset + 4);
                offset += 4;
                //报警信息
                DataInfo.Alarm = NewStr.substring(offset, offset + 4);
                offset += 4;

            
                DataInfo.Fetstate = NewStr.substring(offset, offset + 2);   //FET状态
                offset += 2;

               // 16 unread characters lie between Fetstate and BlanceState.
               offset += 16;

                DataInfo.BlanceState[0] = NewStr.substring(offset, offset + 4);
                offset += 4;
                DataInfo.DchgNum = NewStr.substring(offset, offset + 4);
                offset += 4;

                DataInfo.ChgNum = NewStr.substring(offset, offset + 4);
                offset += 4;

                DataInfo.pEng = NewStr.substring(offset, offset + 2);
                offset += 2;
                offset += 8;   
                // Records that the realtime data came from the 0x52/0x53 layouts; Ver101 and
                // Ver102 set "2" instead.
                ChoseData = "3";
                break;
            }

        }

    }

    /**
     * Reads an SN block starting at the current offset: two hex digits of length, that many SN
     * characters, then a product name of exactly 18 characters. The caller must leave offset at
     * the length field. Unlike the SN branch in HandleUART, the name has a fixed width here
     * instead of running to the checksum.
     */
    private void SNpare(String str) {
        Log.i("123456", "99999999999999999999999");
        Log.e("str" ,"SNpare"+ str);
        this.SNlen = Integer.parseInt(str.substring(this.offset, this.offset + 2), 16);
        Log.e("123456", "SNlen" + this.SNlen);
        this.offset += 2;
        Log.e("123456", "Sle");

        Log.e("123456", "SNlenoffset" + str.substring(this.offset, this.offset + this.SNlen));
        this.mSNInfo.setStr_SN(str.substring(this.offset, this.offset + this.SNlen));
        SN = str.substring(this.offset, this.offset + this.SNlen);

        Log.e("123456", "SN12" + SN);
        this.offset += this.SNlen;
        this.product_name = str.substring(this.offset, this.offset + 18);
        Log.i("TAG4444444444444444444", "SN=" + SN);
    }

    public  CtrlInfo mCtrlInfo;
    /**
     * Created in onCreate. The parsers write the same classes' static fields directly by class
     * name.
     */
    public  PrmInfo mPrmInfo;
    public  DataInfo mDataInfo;

    //设置标志
    public static  String ChoseData = "0";
    /**
     * ChoseData records which realtime layout last filled DataInfo: "3" for 0x52/0x53 and "2" for
     * 0x65/0x66. ChosePro is set to "1" by a 0x66 parameter page. Both are static, so their values
     * persist across instances.
     */
    public static  String ChosePro = "0";
    public static final int MESSAGE_CMD_SEND = 6;

    /**
     * Address delivered by the sticky MessageEvent. Because it is static, it stays set for later
     * instances of this screen.
     */
    private static String BTADDR;

    /**
     * Layout for version 0x53. The parameter page matches Ver82 up to CurrDdelay2. After that,
     * CurrSProVal comes 14 characters later instead of 8 and CD_PRO_LOCK2 is not read, while
     * PsaveEn ends up at the same position. The realtime frame also differs in its skips and in
     * the width of BlanceState.
     */
    private void Ver83(String str) {
        Log.i("Ver83--", str);
        offset = 1;

        AddrCurrent = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;

        len = Integer.parseInt(str.substring(offset, offset + 4), 16);
        offset += 4;

        switch (cmd) {
            case 0x81: { //Page

                PrmInfo.Addr = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.CellNum = (str.substring(offset, offset + 2));
                offset += 2;
                //单体节数，显示即可
                Log.i("shuju", PrmInfo.CellNum.toString());
                offset += 2;
                PrmInfo.EnergyDesign = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Rsense = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Vref = (str.substring(offset, offset + 4));
                offset += 4;

                PrmInfo.BlanceMode = (str.substring(offset, offset + 2));
                offset += 2;
                offset += 4;
                PrmInfo.BlanceStartVolt = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.BlanceDiffVolt = (str.substring(offset, offset + 4));
                offset += 4;
                offset += 16;
                offset += 12;
                offset += 16;

                PrmInfo.VoltHProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHRelVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLRelVal = (str.substring(offset, offset + 4));
                offset += 4;

                offset += 24;

                PrmInfo.TempChgHProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                offset += 16;

                PrmInfo.CurrCProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrCdelay = (str.substring(offset, offset + 4));
                offset += 4;
                offset += 8;

                PrmInfo.CurrDProVal1 = (str.substring(offset, offset + 4));      
                offset += 4;
                PrmInfo.CurrDdelay1 = (str.substring(offset, offset + 4));
                offset += 4;

                offset += 8;

                PrmInfo.CurrDProVal2 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay2 = (str.substring(offset, offset + 4));
                offset += 4;
                // This skip of 10, after the 4 above, places CurrSProVal 14 characters after
                // CurrDdelay2. PsaveEn still lands where it does in Ver82, because 14 + 2 + 8
                // equals Ver82's 8 + 2 + 14.
                offset += 10;
                PrmInfo.CurrSProVal = (str.substring(offset, offset + 2));   
                offset += 2;
                Log.e("mPrmInfo.CurrSProVal", PrmInfo.CurrSProVal.toString());
                offset += 8;

                PrmInfo.PsaveEn = (str.substring(offset, offset + 2));
                offset += 2;

                offset += 2;
                offset += 4;

                break;
            }

            case 0x82: {  //Realtime
                // Only 8 characters are skipped before VoltSum here, against 14 in Ver82, so
                // VoltSum is at 19–22.
                offset += 8;

                DataInfo.VoltSum = str.substring(offset, offset + 4);
                offset += 4;

                //电芯数量
                String str1 = str.substring(offset, offset + 2);
                offset += 2;
                DataInfo.cellnum_str = str1;

                int cellnum = Integer.parseInt(str1, 16);
                Log.i("cellnum", str1);
                for (int i = 0; i < cellnum; i++) {
                    if (i < DataInfo.Vcell.length) {
                        DataInfo.Vcell[i] = str.substring(offset, offset + 4);
                        Log.i("Vcell[i]", DataInfo.Vcell[i]);
                    }
                    offset += 4;
                }
                DataInfo.CurrC = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = str.substring(offset, offset + 4);
                offset += 4;
                //温度节数
                str1 = str.substring(offset, offset + 2);
                int num = Integer.parseInt(str1, 16);
                offset += 2;
                for (int i = 0; i < num; i++) {
                    if (i < DataInfo.Temperature.length) {
                        DataInfo.Temperature[i] = str.substring(offset, offset + 2);
                    }
                    offset += 2;
                }
                //电压 电流 温度 状态
                DataInfo.Vstate = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Cstate = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Tstate = str.substring(offset, offset + 4);
                offset += 4;
                //报警信息
                DataInfo.Alarm = str.substring(offset, offset + 4);
                offset += 4;

                //FET状态
                DataInfo.Fetstate = str.substring(offset, offset + 2);
                offset += 2;

                 // 32 unread characters follow Fetstate here, and BlanceState is eight digits
                 // wide, against 16 and 4 in Ver82.
                 offset += 32; 
                DataInfo.BlanceState[0] = str.substring(offset, offset + 8);
                offset += 8;
                DataInfo.DchgNum = str.substring(offset, offset + 4);
                offset += 4;
                Log.e("Dddddddddd",DataInfo.DchgNum.toString());
                DataInfo.ChgNum = str.substring(offset, offset + 4);
                offset += 4;
                Log.e("CCCCCCCCCCC",DataInfo.ChgNum.toString());

                DataInfo.pEng = str.substring(offset, offset + 2);

                offset += 2;
                // Two skips of eight each end this layout, against one skip of eight in Ver82.
                offset += 8;
                offset += 8;
                ChoseData = "3";
                break;
            }

        }

    }





    /**
     * Layout for version 0x64. Parameters are the same as in Ver38. Realtime starts with an
     * eight-digit Time_t, then counted cells and temperatures as in Ver82, four-digit WorkState
     * and Alarm, and one four-digit BlanceState. It sets no ChoseData value.
     */
    private void Ver100(String str) {
        Log.i("Ver100", str);
        offset = 1;

        AddrCurrent = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        len = Integer.parseInt(str.substring(offset, offset + 4), 16);
        offset += 4;
        switch (cmd) {
            case 0x81: { //Page
                PrmInfo.CellNum = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Addr = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.EnergyDesign = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Rsense = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Vref = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.PsaveEn = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceMode = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceStartVolt = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.BlanceDiffVolt = (str.substring(offset, offset + 4));
                offset += 4;

                PrmInfo.VoltHProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHRelVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLRelVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrSProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.CurrCProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrCdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal1 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay1 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal2 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay2 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.TempChgHProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                break;
            }

            case 0x82: {  //Realtime
                // Time_t occupies characters 11–18 and the cell count follows at 19–20, so cells
                // begin at 21.
                DataInfo.Time_t = (str.substring(offset, offset + 8));
                offset += 8;

                String str1 = str.substring(offset, offset + 2);
                offset += 2;

                int cellnum = Integer.parseInt(str1, 16);
                for (int i = 0; i < cellnum; i++) {
                    if (i < DataInfo.Vcell.length) {
                        DataInfo.Vcell[i] = str.substring(offset, offset + 4);
                    }
                    offset += 4;
                }
                DataInfo.CurrC = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = str.substring(offset, offset + 4);
                offset += 4;

                str1 = str.substring(offset, offset + 2);
                int num = Integer.parseInt(str1, 16);
                offset += 2;
                for (int i = 0; i < num; i++) {
                    if (i < DataInfo.Temperature.length) {
                        DataInfo.Temperature[i] = str.substring(offset, offset + 2);
                    }
                    offset += 2;
                }
                DataInfo.WorkState = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Alarm = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.BlanceState[0] = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.DchgNum = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.ChgNum = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.pEng = str.substring(offset, offset + 2);

                offset += 2;
                break;
            }
        }
    }

    /**
     * Layout for version 0x66. Parameters are the same as in Ver38, and a parameter page also sets
     * ChosePro to "1". Realtime is the same as Ver100, except that BlanceState is a counted list
     * of four-digit entries, limited by the array in the same way as the cells.
     */
    private void Ver102(String str) {
        offset = 1;

        AddrCurrent = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;

        len = Integer.parseInt(str.substring(offset, offset + 4), 16);
        offset += 4;

        switch (cmd) {
            case 0x80: //Realtime
            {
                break;
            }
            case 0x81: { //Page
                PrmInfo.CellNum = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Addr = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.EnergyDesign = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Rsense = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Vref = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.PsaveEn = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceMode = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceStartVolt = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.BlanceDiffVolt = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHRelVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLRelVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrSProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.CurrCProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrCdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal1 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay1 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal2 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay2 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.TempChgHProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                ChosePro = "1";
                break;
            }

            case 0x82: {  //Realtime
                DataInfo.Time_t = (str.substring(offset, offset + 8));
                offset += 8;

                String str1 = str.substring(offset, offset + 2);
                offset += 2;

                int cellnum = Integer.parseInt(str1, 16);

                for (int i = 0; i < cellnum; i++) {
                    if (i < DataInfo.Vcell.length) {
                        DataInfo.Vcell[i] = str.substring(offset, offset + 4);
                    }
                    offset += 4;
                }

                Log.i("V102", "cellnum=" + String.valueOf(cellnum));

                DataInfo.CurrC = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = str.substring(offset, offset + 4);
                offset += 4;
                str1 = str.substring(offset, offset + 2);
                int num = Integer.parseInt(str1, 16);
                offset += 2;
                for (int i = 0; i < num; i++) {
                    if (i < DataInfo.Temperature.length) {
                        DataInfo.Temperature[i] = str.substring(offset, offset + 2);
                    }
                    offset += 2;
                }
                DataInfo.WorkState = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Alarm = str.substring(offset, offset + 4);
                offset += 4;
                str1 = str.substring(offset, offset + 2);
                num = Integer.parseInt(str1, 16);
                offset += 2;
                // For example, a count of "02" stores BlanceState[0] and [1]. Entries beyond the
                // array are consumed without being stored, so DchgNum stays aligned.
                for (int i = 0; i < num; i++) {
                    if (i < DataInfo.BlanceState.length) {
                        DataInfo.BlanceState[i] = str.substring(offset, offset + 4);
                    }
                    offset += 4;
                }

                DataInfo.DchgNum = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.ChgNum = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.pEng = str.substring(offset, offset + 2);

                offset += 2;

                ChoseData = "2";
                break;
            }

        }
    }

    /**
     * Layout for version 0x65. Parameters are the same as in Ver38. Realtime is the same as
     * Ver102, but without Time_t and with one eight-digit BlanceState instead of a counted list.
     */
    private void Ver101(String str) {
        offset = 1;

        AddrCurrent = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        cmd = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;
        ver485 = Integer.parseInt(str.substring(offset, offset + 2), 16);
        offset += 2;

        len = Integer.parseInt(str.substring(offset, offset + 4), 16);
        offset += 4;

        switch (cmd) {
            case 0x80: //Realtime
            {
                break;
            }
            case 0x81: { //Page
                PrmInfo.CellNum = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.Addr = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.EnergyDesign = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Rsense = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.Vref = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.PsaveEn = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceMode = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.BlanceStartVolt = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.BlanceDiffVolt = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltHRelVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.VoltLRelVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrSProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.CurrCProVal = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrCdelay = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal1 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay1 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDProVal2 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.CurrDdelay2 = (str.substring(offset, offset + 4));
                offset += 4;
                PrmInfo.TempChgHProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgHRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempChgLRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgHRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLProVal = (str.substring(offset, offset + 2));
                offset += 2;
                PrmInfo.TempDchgLRelVal = (str.substring(offset, offset + 2));
                offset += 2;
                break;
            }

            case 0x82: {  //Realtime
                // The cell count is the first payload field here, at characters 11–12, so the
                // cells start at 13.
                String str1 = str.substring(offset, offset + 2);
                offset += 2;

                int cellnum = Integer.parseInt(str1, 16);

                for (int i = 0; i < cellnum; i++) {
                    if (i < DataInfo.Vcell.length) {
                        DataInfo.Vcell[i] = str.substring(offset, offset + 4);
                    }
                    offset += 4;
                }

                DataInfo.CurrC = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.CurrD = str.substring(offset, offset + 4);
                offset += 4;
                str1 = str.substring(offset, offset + 2);
                int num = Integer.parseInt(str1, 16);
                offset += 2;
                for (int i = 0; i < num; i++) {
                    if (i < DataInfo.Temperature.length) {
                        DataInfo.Temperature[i] = str.substring(offset, offset + 2);
                    }
                    offset += 2;
                }
                DataInfo.WorkState = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.Alarm = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.BlanceState[0] = str.substring(offset, offset + 8);
                offset += 8;
                DataInfo.DchgNum = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.ChgNum = str.substring(offset, offset + 4);
                offset += 4;
                DataInfo.pEng = str.substring(offset, offset + 2);

                offset += 2;

                ChoseData = "2";
                break;
            }
        }
    }

    /**
     * Asks for confirmation before leaving; super is not called, so the back key never closes the
     * screen without this dialog. The two dialogs differ only in their title, chosen by whether a
     * device address arrived through MessageEvent. Confirming calls finish() and then
     * System.exit(0). finish() only schedules the teardown and the process ends at once, so the
     * cleanup in onDestroy does not get to run.
     */
    @Override
    public void onBackPressed() {

        // No address was delivered, so the plain exit title is used.
        if (BTADDR == null){
        new AlertDialog.Builder(TextMainActivity.this)
                .setTitle(getApplicationContext().getString(R.string.Confirm_the_exit))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TextMainActivity.this.finish();
                        System.exit(0);
                    }
                })
                .setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();}else {
            // An address is known, so the dialog uses the title about the Bluetooth link. The Yes
            // and No actions are the same as in the first dialog.
            new AlertDialog.Builder(TextMainActivity.this)
                    .setTitle(getApplicationContext().getString(R.string.The_bluetooth_link))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            TextMainActivity.this.finish();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        }
    }

    /**
     * Set to 1 by TimerStart and not cleared anywhere in this class, so one instance starts at
     * most one Timer.
     */
    int TimerTaskFLG = 0;



}
