/*
 * Shows a battery-pack status screen: charge percent and icon, pack voltage, charge and discharge
 * current, two temperatures, cycle counts, serial number, up to 30 cell voltages, charge and
 * discharge FET state and a warning light with a status text. All values are read as hex strings
 * from static fields of DataInfo, PrmInfo and TextMainActivity, plus one view of Fragment1.
 * initView inflates the layout, caches the views and starts a one-shot Timer. Its task posts a
 * Message to mHandler, which re-arms the timer and calls init() to redraw everything. init()
 * passes a status word to DiaplayWorkState, which reads it with one of two bit layouts chosen by
 * TextMainActivity.ChoseData.
 */
package com.melrelix.mtmoduledemo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Fragment2 extends BaseFragment {
	private View view;
	public PrmInfo mPrmInfo;
	public DataInfo mDataInfo;
	public CtrlInfo mCtrlInfo;

	/**
	 * Each WORKSTATE constant is a single bit of a status word. The fault bits, VOV through TDL,
	 * are bits 2 to 11, so the mask 0x0FFC used below is true when any fault is set.
	 */
	public static final int WORKSTATE_CING = 0x0001;
	public static final int WORKSTATE_DING = 0x0002;
	public static final int WORKSTATE_VOV = 0x0004;
	public static final int WORKSTATE_VUV = 0x0008;
	public static final int WORKSTATE_OCS = 0x0010;
	public static final int WORKSTATE_SHORT = 0x0020;
	public static final int WORKSTATE_ODS1 = 0x0040;
	public static final int WORKSTATE_ODS2 = 0x0080;
	public static final int WORKSTATE_TCH = 0x0100;
	public static final int WORKSTATE_TCL = 0x0200;
	public static final int WORKSTATE_TDH = 0x0400;
	public static final int WORKSTATE_TDL = 0x0800;
	public static final int WORKSTATE_DFET = 0x1000;
	public static final int WORKSTATE_CFET = 0x2000;
	/**
	 * Static, so it keeps the last percent string that init() wrote for as long as the class stays
	 * loaded, across fragment instances.
	 */
	public static  String  batteNums;

	public TextView mTextView_DisChgState;

	public TextView mTextView_BatVoltNum;


	public TextView mTextView_ChgState;

	public TextView mTextView_ChgCurrent,mTextView_DchgCurrent,mTextView_TempPCB,mTextView_TempCell,mTextView_ChargeNum,mTextView_DchargeNum;

	public TextView mTextView_batteryNum;
	public TextView mTextView_SN;
	public ImageView mImageView_Battery,mImageView_Warn,mImageView_Chg,mImageView_DisChg;
	public TextView mTextView_Vcell,mTextView_WarnNew;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before initData, because initData writes into mTextView_TempPCB, which
		// initView looks up.
		mContext = getActivity();
		initView();
		initData();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	@Override
	public View initView() {
		view = View.inflate(mContext, R.layout.fragment2, null);
		mTextView_TempPCB=(TextView) view.findViewById(R.id.TextView_temp1);
		mImageView_Battery=(ImageView) view.findViewById(R.id.imageView_energy);
		mImageView_Warn =(ImageView) view.findViewById(R.id.imageView_warn);
		mImageView_Chg=(ImageView) view.findViewById(R.id.imageView_mos_chg);
		mImageView_DisChg=(ImageView) view.findViewById(R.id.imageView_mos_dchg);
		mTextView_batteryNum=(TextView) view.findViewById(R.id.tv_percent);


		mTextView_WarnNew=(TextView) view.findViewById(R.id.TextView_warn);

		mTextView_ChgState= (TextView) view.findViewById(R.id.textView1);
		mTextView_DisChgState= (TextView) view.findViewById(R.id.TextView_DisChgState);
		mTextView_BatVoltNum= (TextView) view.findViewById(R.id.TextView_VoltAll);

		mTextView_ChgCurrent= (TextView) view.findViewById(R.id.TextView_chgcurr);
		mTextView_DchgCurrent= (TextView) view.findViewById(R.id.TextView_dchgcurr);
		mTextView_TempPCB= (TextView) view.findViewById(R.id.TextView_temp1);
		mTextView_TempCell= (TextView) view.findViewById(R.id.TextView_temp2);
		mTextView_ChargeNum= (TextView) view.findViewById(R.id.TextView_chgnum);
		mTextView_DchargeNum= (TextView) view.findViewById(R.id.TextView_dchgnum);
		mTextView_SN=(TextView) view.findViewById(R.id.TextView_SN);

		// The views are cached before the timer starts, and its first tick comes 1000 ms later. By
		// then init() can use every field set above.
		TimerStart1();
		return view;
	}
	// One-shot timer; the handler re-arms it, so the display refreshes about once per second.
	public void TimerStart1() {
		TimerTask task = new TimerTask() {
			int cnt = 0;
			@Override
			public void run() {
				// The task runs on the Timer's own thread, so it only posts a message and leaves
				// all view work to mHandler.
				Message msg = new Message();
				// Each task instance starts its own cnt at 0 and runs once, so messages from
				// TimerStart1 carry 0. They take the branch in handleMessage that re-arms the
				// timer before redrawing.
				msg.what = cnt++;
				mHandler.sendMessage(msg);
				System.gc();
			}
		};
		Timer timer = new Timer();
		timer.schedule(task, 1000);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment.
	 * handleMessage and the view updates in init() therefore run there, not on the Timer thread.
	 */
	public final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i("msg.what", String.valueOf(msg.what));
			// Once the fragment has left its activity, the loop ends here.
			if (getActivity() == null) return;
			if (msg.what > 0) {
				init();
			} else {
				TimerStart1();
				Log.i("msg.what", "begin");
				init();
			}
		}
	};

	public void init() {
		int i,j;
		int CellNum1;
		// Picks the battery drawable by offset from battery_0 using the hex percent divided by 10.
		// For example, "4B" is 75, which gives battery_0 + 7.
		mImageView_Battery.setImageResource(R.drawable.battery_0+Integer.parseInt(DataInfo.pEng,16)/10);
		if( mTextView_batteryNum.getText() != "" ){
			mTextView_batteryNum.setText("");

		}else{
			mTextView_batteryNum.setText(String.valueOf(Integer.parseInt(DataInfo.pEng,16))+"%");
			batteNums  =  String.valueOf(Integer.parseInt(DataInfo.pEng,16));
		}
		// Copies whatever text Fragment1's static AllVolt view shows at this moment, so no voltage
		// is parsed here.
		mTextView_BatVoltNum.setText(Fragment1.AllVolt.getText().toString());
		// Currents are hex in hundredths of an ampere. For example, "01F4" is 500, which shows as
		// 5.0A.
		mTextView_ChgCurrent.setText(getString(R.string.STR_ChargeCurrent)+String.valueOf((double)Integer.parseInt(DataInfo.CurrC, 16)/100)+"A");
		mTextView_DchgCurrent.setText(getString(R.string.STR_DisChargeCurrent)+String.valueOf((double)Integer.parseInt(DataInfo.CurrD, 16)/100)+"A");
		// Temperatures are hex with a +40 offset. For example, "41" is 65, which shows as 25℃.
		mTextView_TempPCB.setText(getString(R.string.STR_Temperature_PCB)+String.valueOf(Integer.parseInt(DataInfo.Temperature[0], 16)-40)+"℃");
		mTextView_TempCell.setText(getString(R.string.STR_Temperature_Cell)+String.valueOf(Integer.parseInt(DataInfo.Temperature[1], 16)-40)+"℃");
		mTextView_ChargeNum.setText(getString(R.string.STR_ChargeNum)+String.valueOf(Integer.parseInt(DataInfo.ChgNum, 16))+" ");
		mTextView_DchargeNum.setText(getString(R.string.STR_DisChargeNum)+String.valueOf(Integer.parseInt(DataInfo.DchgNum, 16))+" ");
		mTextView_SN.setText("SN:"+ TextMainActivity.SN);

		// Uses DataInfo.cellnum_str, not PrmInfo.CellNum, to decide how many cell rows are
		// visible. Any parse error on these hex strings throws NumberFormatException out of
		// init().
		CellNum1 = Integer.parseInt(DataInfo.cellnum_str, 16);
		// The layout holds 30 cell views with consecutive ids starting at TextView_vcell0. The
		// first CellNum1 are shown and the rest are set to GONE, so a count above 30 shows only
		// 30.
		for (i = 0; i < 30; i++) {
			if (i < CellNum1) {
				mTextView_Vcell = (TextView) view.findViewById(R.id.TextView_vcell0+ i);
				mTextView_Vcell.setVisibility(View.VISIBLE);
				// Cells 1 to 9, where i is 0 to 8, use the STR_Vcell0 label. Cells 10 and up use
				// STR_Vcell.
				if(i>8){
					mTextView_Vcell.setText(getString(R.string.STR_Vcell)+ String.valueOf(i + 1)+"："+ Vcell2Str(DataInfo.Vcell[i])+"V");
				}else{
					mTextView_Vcell.setText(getString(R.string.STR_Vcell0)+ String.valueOf(i + 1)+"："+ Vcell2Str(DataInfo.Vcell[i])+"V");
				}

			} else {
				mTextView_Vcell = (TextView) view.findViewById(R.id.TextView_vcell0+ i);
				mTextView_Vcell.setVisibility(View.GONE);
			}
			j = (0x0001) << i;
			if( (j & 0x0000) == j){
				mTextView_Vcell.setTextColor(0xFFFF0000);
			}else if((j&0x0000)==j){
				mTextView_Vcell.setTextColor(0xFFFFFF00);
			}else{
				mTextView_Vcell.setTextColor(0xFFFFFFFF);
			}
		}
		// In mode "3", the FET word is passed, but the branch in DiaplayWorkState that handles it
		// reads the separate Fetstate, Vstate, Cstate and Tstate fields itself.
		if(TextMainActivity.ChoseData.equals("3")){
			DiaplayWorkState(DataInfo.Fetstate);
		}else{
			DiaplayWorkState(DataInfo.WorkState);
		}

	}

	/**
	 * Converts a hex millivolt string to volts and right-pads it with zeros to at least 5
	 * characters. For example, "0CE4" is 3300, which becomes "3.3" and is padded to "3.300".
	 */
	public String Vcell2Str(String p){
		int res;
		String dat;
		res = Integer.parseInt(p, 16);
		dat  = String.valueOf((double)res/1000);
		for(;;){
			if(dat.length()<5){
				dat= dat + "0";
			}else{
				break;
			}
		}
		return  dat;
	}

	/**
	 * Sets the two FET icons and texts, the warning light and the status text from the hex word p.
	 * When ChoseData is "3", it uses the split state fields instead.
	 */
	public void DiaplayWorkState(String p)
	{
		int i = Integer.parseInt(p, 16);
		if(TextMainActivity.ChoseData.equals("3")){
			int fetState = Integer.parseInt(DataInfo.Fetstate, 16);
			int vState = Integer.parseInt(DataInfo.Vstate, 16);
			int cState = Integer.parseInt(DataInfo.Cstate, 16);
			int tState = Integer.parseInt(DataInfo.Tstate, 16);
			// In this layout, bit 1 of Fetstate is the charge FET and bit 0 is the discharge FET.
			if( (fetState & 0x0002) == 0x0002 ){
				mImageView_Chg.setImageResource(R.drawable.mos_on);
				mTextView_ChgState.setText(getString(R.string.ON));
			}else{
				mImageView_Chg.setImageResource(R.drawable.mos_off);
				mTextView_ChgState.setText(getString(R.string.OFF));
			}
			if( (fetState & 0x0001) == 0x0001 ){
				mImageView_DisChg.setImageResource(R.drawable.mos_on);
				mTextView_DisChgState.setText(getString(R.string.ON));
			}else {
				mTextView_DisChgState.setText(getString(R.string.OFF));
				mImageView_DisChg.setImageResource(R.drawable.mos_off);
			}
			// The light starts green with a charging, discharging or running text from cState. A
			// fault found below replaces both.
			mImageView_Warn.setImageResource(R.drawable.lgreen);
			System.out.println("all zhe information green");
				if ((cState & WORKSTATE_CING) == WORKSTATE_CING) {
					mTextView_WarnNew.setText(getString(R.string.STR_Charging));

				} else if ((cState & WORKSTATE_DING) == WORKSTATE_DING) {
					mTextView_WarnNew.setText(getString(R.string.STR_DisCharging));

				} else {
					mTextView_WarnNew.setText(getString(R.string.STR_Running));

				}
			// Faults are taken from the OR of the three state words, so a bit set in any of them
			// turns the light red.
			if (((vState | cState | tState) & 0x0FFC) != 0) {
				mImageView_Warn.setImageResource(R.drawable.lred);
				// This is an else-if chain, so only the first matching fault in this order is
				// named, from vState, cState or tState.
				if ( (vState & WORKSTATE_VOV) != 0) {
					mTextView_WarnNew.setText(getString(R.string.STR_OverVolt));

				}else if ((vState & WORKSTATE_VUV) != 0) {
					mTextView_WarnNew.setText(getString(R.string.STR_UnderVolt));

				} else if ((cState & WORKSTATE_OCS) != 0) {
					mTextView_WarnNew.setText(getString(R.string.STR_ChgOverCurrent));

				} else  if (( cState & WORKSTATE_SHORT) != 0) {
					mTextView_WarnNew.setText(getString(R.string.STR_ShortCurrent));

				} else  if (( cState & WORKSTATE_ODS1) != 0) {
					mTextView_WarnNew.setText(getString(R.string.STR_DisChgOverCurrent1));

				} else if ((cState & WORKSTATE_ODS2) != 0) {
					mTextView_WarnNew.setText(getString(R.string.STR_DisChgOverCurrent2));

				} else  if ((tState & WORKSTATE_TCH) != 0) {
					mTextView_WarnNew.setText(getString(R.string.STR_ChgOverTemperature));

				} else  if ((tState & WORKSTATE_TCL) != 0) {
					mTextView_WarnNew.setText(getString(R.string.STR_ChgUnderTemperature));

				} else if ((tState & WORKSTATE_TDH) != 0) {
					mTextView_WarnNew.setText(getString(R.string.STR_DisChgOverTemperature));

				} else  if ((tState & WORKSTATE_TDL) != 0) {
					mTextView_WarnNew.setText(getString(R.string.STR_DisChgUnderTemperature));

				}
				System.out.println("all zhe information " + vState);
				System.out.println("all zhe information " + cState);
				System.out.println("all zhe information " + tState);

			}
		}else{
			// In the single-word layout, bit 12 is the discharge FET and bit 13 is the charge FET.
			if ((i & WORKSTATE_DFET) == WORKSTATE_DFET) {
				mImageView_DisChg.setImageResource(R.drawable.mos_on);
				mTextView_DisChgState.setText(getString(R.string.ON));
			} else {
				mImageView_DisChg.setImageResource(R.drawable.mos_off);
				mTextView_DisChgState.setText(getString(R.string.OFF));
			}
			if ((i & WORKSTATE_CFET) == WORKSTATE_CFET) {
				mImageView_Chg.setImageResource(R.drawable.mos_on);
				mTextView_ChgState.setText(getString(R.string.ON));

			} else {
				mImageView_Chg.setImageResource(R.drawable.mos_off);
				mTextView_ChgState.setText(getString(R.string.OFF));
			}

			if ((i & 0x0FFC) != 0) {
				mImageView_Warn.setImageResource(R.drawable.lgreen);
				// These checks are independent ifs, so every matching fault rewrites the text and
				// the last one in this order wins. For example, 0x0024 sets both VOV and SHORT and
				// ends by showing the short-current text.
				if ((i & WORKSTATE_VOV) != 0) {
							mImageView_Warn.setImageResource(R.drawable.lred);
							mTextView_WarnNew.setText(getString(R.string.STR_OverVolt));
				}
				if ((i & WORKSTATE_VUV) != 0) {
							mImageView_Warn.setImageResource(R.drawable.lred);
							mTextView_WarnNew.setText(getString(R.string.STR_UnderVolt));
				}
				if ((i & WORKSTATE_OCS) != 0) {
							mImageView_Warn.setImageResource(R.drawable.lred);
							mTextView_WarnNew.setText(getString(R.string.STR_ChgOverCurrent));
				}
				if ((i & WORKSTATE_SHORT) != 0) {
							mImageView_Warn.setImageResource(R.drawable.lred);
							mTextView_WarnNew.setText(getString(R.string.STR_ShortCurrent));
				}
				if ((i & WORKSTATE_ODS1) != 0) {
							mImageView_Warn.setImageResource(R.drawable.lred);
							mTextView_WarnNew.setText(getString(R.string.STR_DisChgOverCurrent1));
				}
				if ((i & WORKSTATE_ODS2) != 0) {
							mImageView_Warn.setImageResource(R.drawable.lred);
							mTextView_WarnNew.setText(getString(R.string.STR_DisChgOverCurrent2));
				}
				if ((i & WORKSTATE_TCH) != 0) {
							mImageView_Warn.setImageResource(R.drawable.lred);
							mTextView_WarnNew.setText(getString(R.string.STR_ChgOverTemperature));
				}
				if ((i & WORKSTATE_TCL) != 0) {
							mImageView_Warn.setImageResource(R.drawable.lred);
							mTextView_WarnNew.setText(getString(R.string.STR_ChgUnderTemperature));
				}
				if ((i & WORKSTATE_TDH) != 0) {
							mImageView_Warn.setImageResource(R.drawable.lred);
							mTextView_WarnNew.setText(getString(R.string.STR_DisChgOverTemperature));
				}
				if ((i & WORKSTATE_TDL) != 0) {
							mImageView_Warn.setImageResource(R.drawable.lred);
							mTextView_WarnNew.setText(getString(R.string.STR_DisChgUnderTemperature));
				}

			} else {
						mImageView_Warn.setImageResource(R.drawable.lgreen);
						// With no fault bits set, the low two bits choose the text: 1 means
						// charging, 2 means discharging, and 0 or 3 fall to default.
						switch (i & 3) {
							case WORKSTATE_CING:
								mTextView_WarnNew.setText(getString(R.string.STR_Charging));
								break;
							case WORKSTATE_DING:
								mTextView_WarnNew.setText(getString(R.string.STR_DisCharging));
								break;
							default:
								mImageView_Warn.setImageResource(R.drawable.lgreen);
								mTextView_WarnNew.setText(getString(R.string.STR_Running));
								// In this branch, FET bits 12 and 13 clear override the state
								// text with the FET-off strings.
								if ((i & WORKSTATE_DFET) == 0x0000)
									mTextView_DisChgState.setText(getString(R.string.STR_DfetOff));
								if ((i & WORKSTATE_CFET) == 0x0000)
									mTextView_ChgState.setText(getString(R.string.STR_CfetOff));
								break;
						}


			}

		}
	}

	/**
	 * Runs once from onCreate, after initView.
	 */
	@Override
	public void initData() {
		super.initData();
		int i;
		int CellNum;
		// Parses PrmInfo.CellNum as hex and then each of the first that many Vcell entries. A
		// malformed entry throws here, during onCreate, before the timer's first redraw.
		CellNum = Integer.parseInt(PrmInfo.CellNum, 16);
		for (i = 0; i < CellNum; i++) {
				Integer.parseInt(DataInfo.Vcell[i], 16);
		}
		Log.e("shuju",PrmInfo.CellNum.toString());
		// The count is taken again from DataInfo.cellnum_str, the same source that init() uses for
		// visibility.
		CellNum = Integer.parseInt(DataInfo.cellnum_str, 16);
		// The same +40 offset as in init(), which rewrites this text on each tick.
		mTextView_TempPCB.setText(getString(R.string.STR_Temperature_PCB)+String.valueOf(Integer.parseInt(DataInfo.Temperature[0], 16)-40)+"℃");
		Log.e("TAG", "Fragment1 --> initData");
	}

}
