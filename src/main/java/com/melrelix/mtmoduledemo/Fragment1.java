/*
 * Shows a battery summary: device address, total voltage, current, power and state, all parsed as
 * hexadecimal from the shared DataInfo and PrmInfo strings. onCreate registers with EventBus,
 * builds the view and fills it. A sticky MessageEvent supplies the Bluetooth address shown on the
 * next redraw. A one-shot Timer posts a message to mHandler after one second. The handler
 * reschedules the timer and redraws, giving a one-second refresh loop that stops once
 * getActivity() returns null. Tapping the battery image opens MainActivity.
 */
package com.melrelix.mtmoduledemo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment1 extends BaseFragment {
    /**
     * Decimal text of the summed cell readings, which is divided by 1000 to show volts and is
     * reused in the power formula.
     */
    public static String VBatNums;
    /**
     * These static TextViews are shared by every Fragment1 instance; each initView call rebinds
     * them to the newest inflated view.
     */
    public static TextView Chgcurrent;
    public static TextView AllVolt;
    public static TextView MACnumber;
    public ImageButton mBattery;
    public ImageView mCircle;
    public TextView version;
    /**
     * These hide BaseFragment's fields. Creating DataInfo here resets all shared readings to "0",
     * so MainView_show can parse them at once.
     */
    public DataInfo mDataInfo = new DataInfo();
    public PrmInfo mPrmInfo = new PrmInfo();
    public CtrlInfo mCtrlInfo = new CtrlInfo();
    /**
     * Bit masks tested against status words parsed from hex. For example, a c_state of 0x22 has
     * DING (2) and SHORT (32) set; DING is tested first, so "discharge" is shown.
     */
    public static final int WORKSTATE_CING = 1;
    public static final int WORKSTATE_DING = 2;
    public static final int WORKSTATE_VOV = 4;
    public static final int WORKSTATE_VUV = 8;
    public static final int WORKSTATE_OCS = 16;
    public static final int WORKSTATE_SHORT = 32;
    public static final int WORKSTATE_ODS1 = 64;
    public static final int WORKSTATE_ODS2 = 128;
    public static final int WORKSTATE_TCH = 256;
    public static final int WORKSTATE_TCL = 512;
    public static final int WORKSTATE_TDH = 1024;
    public static final int WORKSTATE_TDL = 2048;
    private View view;
    private TextView AllState;
    public static String ChoseData = "0";
    private TextView AllPower;
    private TextView tv_times;
    private String BTADDR = null;
    /**
     * Ring buffers for the last eight discharge and charge readings, averaged into ADSG and ACSG.
     */
    long[] CurrentDSG = new long[8];
    long[] CurrentCSG = new long[8];
    long ADSG;
    long ACSG;
    int cnt;
    int connectdly;
    public final static int MESSAGE_CMD_SEND = 0x06;

    int TimerTaskFLG = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The subscriber is sticky, so registering delivers the last posted MessageEvent, which
        // can set BTADDR before the view is first filled below.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        initView();
        initData();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void messageEventBus(MessageEvent event) {
        // Only stored here; MACnumber shows it on the next MainView_show.
        BTADDR = event.prBTADDR_Me;
        Log.e("prBTADDR_Mef1", "prBTADDR_Me:" + BTADDR);
    }

    @Override
    public View initView() {
        Log.e("TAG", "Fragment1 --> initView");
        view = View.inflate(mContext, R.layout.fragment1, null);
        mBattery = (ImageButton) view.findViewById(R.id.bt_battery);
        mBattery.getBackground().setAlpha(0);
        mCircle = (ImageView) view.findViewById(R.id.image_circle);
        AllVolt = (TextView) view.findViewById(R.id.TextView_Voltage_view);
        MACnumber = (TextView) view.findViewById(R.id.macNumber);
        AllState = (TextView) view.findViewById(R.id.TextView_State_view);
        Chgcurrent = (TextView) view.findViewById(R.id.TextView_Current_view);
        AllPower = (TextView) view.findViewById(R.id.TextView_Power_view);
        tv_times = (TextView) view.findViewById(R.id.TextView_Time_view);
        version = (TextView) view.findViewById(R.id.tv_device_version);
        version.setText("v" + AppUtils.getVersionName(getActivity()));
        AnimationSet animationSet = new AnimationSet(true);
        // Pivot at 47% of the image's width and height, one full turn every 5.5 s, repeated
        // without end.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, TranslateAnimation.RELATIVE_TO_SELF, 0.47f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.47f);
        rotateAnimation.setDuration(5500);

        animationSet.addAnimation(rotateAnimation);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        animationSet.setRepeatMode(0);
        animationSet.setFillAfter(true);
        mCircle.startAnimation(animationSet);
        // Starts the one-second refresh loop.
        TimerStart1();
        sendMain();
        return view;
    }

    @Override
    public void initData() {
        super.initData();
        MainView_show();
        Log.e("TAG", "Fragment1 --> initData" + BTADDR);
    }

    public void sendMain() {
        mBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MainActivity.class);
                startActivity(intent);
            }
        });
    }

    public void MainView_show() {

        // Every status value is a hex string; parseInt with radix 16 throws NumberFormatException
        // on null or non-hex text.
        int work_state = Integer.parseInt(mDataInfo.WorkState, 16);
        // The cell count sets how many Vcell entries the loop reads: "4" reads indices 0–3.
        int Cell_num = Integer.parseInt(mPrmInfo.CellNum, 16);

        MACnumber.setText(BTADDR);

        int temp = 0;
        for (int k = 0; k < Cell_num; k++) {
            // Example: four cells of "0FA0" (4000 each) sum to 16000, shown as "16.0V".
            temp += Integer.parseInt(mDataInfo.Vcell[k], 16);
        }
        AllVolt.setText(getString(R.string.Voltage) + ":" + String.format(temp / 1000d + "V"));
        VBatNums = String.format("%d", temp);
        Log.e("VBATNUM", VBatNums);

        // A nonzero charge current is shown; otherwise the discharge current follows a "-"
        // separator. Raw values are hundredths of an amp: "01F4" is 500, shown as 5.0A.
        int current = Integer.parseInt(mDataInfo.CurrC, 16);
        if (current != 0) {
            Chgcurrent.setText(getString(R.string.Current) + ":" + String.valueOf((double) Integer.parseInt(
                    mDataInfo.CurrC, 16) / 100) + "A");
            // Power is total voltage times raw current / 100, then divided by 1000 for display:
            // 16000 × 500 / 100 = 80000, shown as "80.00W".
            int Power = Integer.valueOf(VBatNums) * Integer.parseInt(mDataInfo.CurrC, 16) / 100;
            AllPower.setText(getString(R.string.Power) + ":" + String.format("%02.2f", Power / 1000d) + "W");
        } else {
            Chgcurrent.setText(getString(R.string.Current) + "-" + String.valueOf((double) Integer.parseInt(
                    mDataInfo.CurrD, 16) / 100) + "A");
            int Power = Integer.valueOf(VBatNums) * Integer.parseInt(mDataInfo.CurrD, 16) / 100;
            AllPower.setText(getString(R.string.Power) + ":" + String.format("%02.2f", Power / 1000d) + "W");
        }

        // A ChoseData of "3" decodes three separate status words. Otherwise only work_state's
        // charge and discharge bits are read. In both branches the first matching check wins.
        if (TextMainActivity.ChoseData.equals("3")) {

            int Fet_state = Integer.parseInt(mDataInfo.Fetstate, 16);
            int v_state = Integer.parseInt(mDataInfo.Vstate, 16);
            int c_state = Integer.parseInt(mDataInfo.Cstate, 16);
            int t_state = Integer.parseInt(mDataInfo.Tstate, 16);

            // This branch tests discharge before charge; the else branch tests charge first.
            if ((c_state & WORKSTATE_DING) == WORKSTATE_DING) {
                AllState.setText(getString(R.string.State_Discharge));
            } else if ((c_state & WORKSTATE_CING) == WORKSTATE_CING) {
                AllState.setText(getString(R.string.State_Charging));
            } else if ((c_state & WORKSTATE_OCS) == WORKSTATE_OCS) {
                AllState.setText(getString(R.string.State_OverChg));
            } else if ((c_state & WORKSTATE_ODS1) == WORKSTATE_ODS1) {
                AllState.setText(getString(R.string.State_OverDchg1));
            } else if ((c_state & WORKSTATE_ODS2) == WORKSTATE_ODS2) {
                AllState.setText(getString(R.string.State_OverDchg2));
            } else if ((c_state & WORKSTATE_SHORT) == WORKSTATE_SHORT) {
                AllState.setText(getString(R.string.State_Short));
            } else if ((v_state & WORKSTATE_VOV) == WORKSTATE_VOV) {
                AllState.setText(getString(R.string.State_VoltOverPro));
            } else if ((v_state & WORKSTATE_VUV) == WORKSTATE_VUV) {
                AllState.setText(getString(R.string.State_UnderVolt));
            } else if ((t_state & WORKSTATE_TCH) == WORKSTATE_TCH) {
                AllState.setText(getString(R.string.State_OverTempCH));
            } else if ((t_state & WORKSTATE_TCL) == WORKSTATE_TCL) {
                AllState.setText(getString(R.string.State_OverTempCL));
            } else if ((t_state & WORKSTATE_TDH) == WORKSTATE_TDH) {
                AllState.setText(getString(R.string.State_OverTempDH));
            } else if ((t_state & WORKSTATE_TDL) == WORKSTATE_TDL) {
                AllState.setText(getString(R.string.State_OverTempDL));
            } else {
                AllState.setText(getString(R.string.State_Static));
            }
        } else {
            if ((work_state & WORKSTATE_CING) == WORKSTATE_CING) {
                AllState.setText(getString(R.string.State_charging));
            } else if ((work_state & WORKSTATE_DING) == WORKSTATE_DING) {
                AllState.setText(getString(R.string.State_discharge));
            } else {
                AllState.setText(getString(R.string.State_ststic));
            }
        }

        // cnt is incremented and wrapped before the charge write, so the charge buffer lands one
        // slot ahead. At cnt 7, discharge goes to [7] and charge to [0].
        CurrentDSG[cnt++] = Integer.parseInt(mDataInfo.CurrD, 16);
        cnt %= 8;
        CurrentCSG[cnt] = Integer.parseInt(mDataInfo.CurrC, 16);

        ADSG = ACSG = 0;
        for (int m = 0; m < 8; m++) {
            ADSG += CurrentDSG[m];
            ACSG += CurrentCSG[m];
        }
        // Shifting right by 3 divides each sum by 8; slots not yet written count as zero.
        ADSG >>= 3;
        ACSG >>= 3;
    }

    /**
     * schedule(task, delay) runs the task once after 1000 ms with no period, so the handler must
     * reschedule.
     */
    public void TimerStart1() {
        int delay = 1000;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int cnt = 0;

            public void run() {
                Message msg = new Message();
                // Each TimerTask gets a fresh cnt of 0 and runs once, so every message carries
                // what 0.
                msg.what = cnt++;
                mHandler.sendMessage(msg);
                System.gc();
            }
        }, delay);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * handleMessage runs there.
     */
    public final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i("msg.what", String.valueOf(msg.what));
            // Once the fragment has left its activity, the loop ends here.
            if (getActivity() == null) return;
            // Messages from TimerStart1 always carry 0, so they take the else branch.
            if (msg.what > 0){
                MainView_show();
            }else{
                // The next timer is scheduled before redrawing, so each delivered message arms the
                // one after it.
                TimerStart1();
                Log.i("msg.what","begin");
                MainView_show();
            }
        }
    };
}
