/*
 * Shows a battery pack's protection thresholds and settings as labelled text. Each value is read
 * as a hex string from a static PrmInfo field and converted to a scaled unit. onCreate sets the
 * context, then initView inflates the layout and binds every TextView, then initData fills the
 * views once and arms a one-second Timer. Each timer tick posts to mHandler, which restarts the
 * timer and repaints all views through init. The display therefore refreshes about once a second
 * for as long as the fragment has an activity.
 */
package com.melrelix.mtmoduledemo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Fragment3 extends BaseFragment {
	/** 该Fragment显示的View */
	private View view;

	public PrmInfo mPrmInfo;// 报警保护阈值
	public TextView mTextView_CellNum ;// 电池芯数	


	private TextView mTextView_ChgCurr ;// 充电电流保护
	private TextView mTextView_ChgCurrDelay ;// 充电电流保护延时
	private TextView mTextView_OverVoltPro ;// 充电电压保护
	private TextView mTextView_OverVoltDelay ;// 充电电压保护延时
	private TextView mTextView_OverVoltRel ;// 充电电压保护释放
	
	private TextView mTextView_ChgOverTempPro ;// 充电高温保护
	private TextView mTextView_ChgOverTempRel ;// 充电高温保护释放
	private TextView mTextView_ChgUnderTempPro ;// 充电低温保护
	private TextView mTextView_ChgUnderTempRel ;// 充电低温保护释放
	
	private TextView mTextView_DchgCurrPro ;// 放电电流保护1
	private TextView mTextView_DchgCurrDelay ;// 放电电流保护延时1
	private TextView mTextView_DchgCurrPro2 ;// 放电电流保护2
	private TextView mTextView_DchgCurrDelay2 ;// 放电电流保护延时2
	private TextView mTextView_UnderVoltPro ;// 欠压保护
	private TextView mTextView_UnderVoltDelay ;// 欠压保护延时
	private TextView mTextView_UnderVoltRel ;// 欠压保护释放
	
	private TextView mTextView_DchgOverTempPro ;// 放电高温保护
	private TextView mTextView_DchgOverTempRel ;// 放电高温保护释放
	private TextView mTextView_DchgUnderTempPro ;// 放电低温保护
	private TextView mTextView_DchgUnderTempRel ;// 放电低温保护释放
	
	private TextView mTextView_Blance ;// 均衡模式
	private TextView mTextView_StarVolt ;// 均衡启动电压
	private TextView mTextView_StrDiff ;// 均衡启动压差
	private TextView mTextView_TrageAdder ;// 目标地址
	
	private TextView mTextView_DesignCap ;// 额定容量
	private TextView mTextView_Rsense ;// 电流采样电阻
	private TextView mTextView_ShortVolt ;// 短路保护电压

	
	
	/**
	 * Activity调用oncreat时调用
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Activity与该Fragment的上下文环境
		mContext = getActivity();
		
		//初始化界面
		initView();
		//初始化数据
		initData();
	}
	
	/**
	 * Activity调用onDestroy时调用
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 初始化界面
	 */
	@Override
	public View initView(){
		// mContext must already be set, because inflation uses it; onCreate assigns it first.
		// Every field bound below is later written by init, so init must not run before this
		// method.
		view = View.inflate(mContext, R.layout.fragment3, null);
		
		mTextView_ChgCurr = (TextView) view.findViewById(R.id.TextView_chg_curr_pro);
		mTextView_ChgCurrDelay = (TextView) view.findViewById(R.id.TextView_chg_curr_delay);
		mTextView_OverVoltPro = (TextView) view.findViewById(R.id.TextView_chg_volt_pro);
		mTextView_OverVoltDelay = (TextView) view.findViewById(R.id.TextView_chg_volt_delay);
		mTextView_OverVoltRel = (TextView) view.findViewById(R.id.TextView_chg_volt_rel);

		mTextView_ChgOverTempPro = (TextView) view.findViewById(R.id.TextView_chg_temp_hpro);
		mTextView_ChgOverTempRel = (TextView) view.findViewById(R.id.TextView_chg_temp_hrel);
		mTextView_ChgUnderTempPro = (TextView) view.findViewById(R.id.TextView_chg_temp_lpro);
		mTextView_ChgUnderTempRel = (TextView) view.findViewById(R.id.TextView_chg_temp_lrel);

		mTextView_DchgCurrPro = (TextView) view.findViewById(R.id.TextView_dchg_curr_pro1);
		mTextView_DchgCurrDelay = (TextView) view.findViewById(R.id.TextView_dchg_curr_delay1);
		mTextView_DchgCurrPro2 = (TextView) view.findViewById(R.id.TextView_dchg_curr_pro2);
		mTextView_DchgCurrDelay2 = (TextView) view.findViewById(R.id.TextView_dchg_curr_delay2);
		
		mTextView_UnderVoltPro = (TextView) view.findViewById(R.id.TextView_dchg_volt_pro);
		mTextView_UnderVoltDelay = (TextView) view.findViewById(R.id.TextView_dchg_volt_delay);
		mTextView_UnderVoltRel = (TextView) view.findViewById(R.id.TextView_dchg_volt_rel);

		mTextView_DchgOverTempPro = (TextView) view.findViewById(R.id.TextView_dchg_temp_hpro);
		mTextView_DchgOverTempRel = (TextView) view.findViewById(R.id.TextView_dchg_temp_hrel);
		mTextView_DchgUnderTempPro = (TextView) view.findViewById(R.id.TextView_dchg_temp_lpro);
		mTextView_DchgUnderTempRel = (TextView) view.findViewById(R.id.TextView_dchg_temp_lrel);

		mTextView_Blance = (TextView) view.findViewById(R.id.TextView_blance_mode);
		mTextView_StarVolt = (TextView) view.findViewById(R.id.TextView_blance_start_volt);
		mTextView_StrDiff = (TextView) view.findViewById(R.id.TextView_blance_start_diff);
		mTextView_TrageAdder = (TextView) view.findViewById(R.id.TextView_addr);

		mTextView_CellNum = (TextView) view.findViewById(R.id.TextView_cellnum);
		mTextView_DesignCap = (TextView) view.findViewById(R.id.TextView_energy_design);
		mTextView_Rsense = (TextView) view.findViewById(R.id.TextView_Rsense);

		mTextView_ShortVolt = (TextView) view.findViewById(R.id.TextView_cur_short);		
		
		return view;
	}
	
	/**
	 * 初始化数据
	 */
	@Override
	public void initData(){
		super.initData();
		// init writes to the views bound by initView, which onCreate calls before initData.
		TimerStart1();
		init();
		
		Log.e("TAG", "Fragment1 --> initData");
	}

	/**
	 * Schedules a single run 1000 ms later; the loop continues only because handleMessage calls
	 * this again. Each call creates a new Timer.
	 */
	public void TimerStart1(){
		new Timer().schedule(new TimerTask() {
			// Starts at zero in every new task, and the task runs only once, so messages sent from
			// here always carry what = 0.
			int i_send_cnt = 0 ;
			@Override
			public void run() {				
					Message msg = new Message();
					msg.what = i_send_cnt++;
					// Hands the tick to mHandler, so the view updates in init run on the handler's
					// looper thread instead of the Timer thread.
					mHandler.sendMessage(msg);	
					System.gc();
			}

		}, 1000);	
	}
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the fragment.
	 */
	public final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Once the fragment has left its activity, the loop ends here.
			if (getActivity() == null) return;
			
			// A positive what refreshes without rescheduling. The zero sent by TimerStart1 takes
			// the else branch, which keeps the one-second loop alive.
			if(msg.what > 0) {
				
				init() ;
				
			}	
			
			else
			{
				// 重新启动定时器,周期刷新显示
				TimerStart1();
				
				init() ;
			}
		
		}
	};

	
	/**
	 * Every value is parsed with Integer.parseInt(..., 16), so a null, empty or non-hex PrmInfo
	 * field throws NumberFormatException and aborts the whole refresh.
	 */
	private void init() {
			
		Log.e("connect chose", TextMainActivity.ChosePro.toString());
		// In this mode CellNum packs two counts, each stored minus one. For "0307" (0x307), bits
		// 8–11 give 3+1=4 and bits 0–3 give 7+1=8, so the view shows 12. Shift binds tighter than
		// &, so each mask applies after shifting.
		if(TextMainActivity.ChosePro.equals("1")){
			
			/**  电池芯数格式拷贝*/
			final int i_r1_hight = 1+((Integer.parseInt(PrmInfo.CellNum,16))>>8&0x00f) ;// 第8~11位
			final int i_r1_low = 1+((Integer.parseInt(PrmInfo.CellNum,16))>>0&0x00f) ;// 低4位
			
			mTextView_CellNum.setText(getString(R.string.STR_CELLNUM) + String.valueOf(i_r1_hight+i_r1_low));
			
		}
		
		else{
			// Otherwise the whole hex value is the cell count, e.g. "0C" shows 12.
			mTextView_CellNum.setText(getString(R.string.STR_CELLNUM) + String.valueOf(Integer.parseInt(PrmInfo.CellNum, 16)));
		}
				
		mTextView_TrageAdder.setText(getString(R.string.STR_TargetADDR) + String.valueOf(Integer.parseInt(PrmInfo.Addr,16)));
		
		// Capacity is stored in tenths: "03E8" = 1000 shows 100.0AH. Rsense is stored in
		// hundredths of a milliohm: "01F4" = 500 shows 5.0mΩ.
		mTextView_DesignCap.setText(getString(R.string.STR_DesignCap) + String.valueOf((double)(Integer.parseInt(PrmInfo.EnergyDesign,16))/10) + "AH");
		mTextView_Rsense.setText(getString(R.string.STR_Rsense) + String.valueOf((double)(Integer.parseInt(PrmInfo.Rsense,16))/100) + "m" + "\u03a9");
		// Stored as 0.1 mV steps minus one: "09" gives (9+1)*0.1 = 1.0mV.
		mTextView_ShortVolt.setText(getString(R.string.STR_ShortVolt)+ String.valueOf((Integer.parseInt(PrmInfo.CurrSProVal,16)+1)*0.1) + "mV");
		
		
		/** 均衡配置 */
		switch (Integer.parseInt(PrmInfo.BlanceMode, 16)) {
		case 0:
			mTextView_Blance.setText(getString(R.string.STR_BlanceMode) + getString(R.string.STR_Blance_Forbidden));
			break;
		case 1:
			mTextView_Blance.setText(getString(R.string.STR_BlanceMode) + getString(R.string.STR_Blance_Charging));
			break;
		case 2:
			mTextView_Blance.setText(getString(R.string.STR_BlanceMode) + getString(R.string.STR_Blance_Charging_Normal));
			break;
		case 3:
			mTextView_Blance.setText(getString(R.string.STR_BlanceMode) + getString(R.string.STR_Blance_Allways));
			break;
		default:
			mTextView_Blance.setText(getString(R.string.STR_BlanceMode) + "--");
			break;
		}
		// The start voltage is stored in millivolts and shown in volts ("0E10" = 3600 → 3.6V); the
		// start difference stays in mV.
		mTextView_StarVolt.setText(getString(R.string.STR_Blance_StarVolt) + String.valueOf((Integer.parseInt(PrmInfo.BlanceStartVolt,16)/1000.0)) + "V");
		mTextView_StrDiff.setText(getString(R.string.STR_Blance_StarDiff) + String.valueOf(Integer.parseInt(PrmInfo.BlanceDiffVolt,16)) + "mV");

		
		// Currents are stored in units of 0.01 A ("0BB8" = 3000 → 30.0A). Every delay field counts
		// 10 ms steps ("0A" = 10 → 100ms).
		mTextView_ChgCurr.setText(getString(R.string.STR_ChargeCurrPro) + String.valueOf((Integer.parseInt(PrmInfo.CurrCProVal,16))/100.0) + "A");
		mTextView_ChgCurrDelay.setText(getString(R.string.STR_ChargeCurrDelay) + String.valueOf(Integer.parseInt(PrmInfo.CurrCdelay,16)*10) + "ms");
		
		// Millivolts are divided by 1000.0, not 1000, so the result keeps its fraction: "0E10" →
		// 3.6V rather than 3.
		mTextView_OverVoltPro.setText(getString(R.string.STR_OverVoltPro) + String.valueOf((Integer.parseInt(PrmInfo.VoltHProVal,16))/1000.0) + "V");
		mTextView_OverVoltDelay.setText(getString(R.string.STR_OverVoltDelay) + String.valueOf(Integer.parseInt(PrmInfo.VoltHdelay,16)*10) + "ms");
		mTextView_OverVoltRel.setText(getString(R.string.STR_OverVoltRel) + String.valueOf((Integer.parseInt(PrmInfo.VoltHRelVal,16))/1000.0) + "V");
				
		// Temperatures carry a +40 offset so that values below zero fit an unsigned field: "5A" =
		// 90 shows 50℃, and "1E" = 30 shows -10℃.
		mTextView_ChgOverTempPro.setText(getString(R.string.STR_ChgOverTempPro) + String.valueOf(Integer.parseInt(PrmInfo.TempChgHProVal,16) - 40) + "\u2103" );
		mTextView_ChgOverTempRel.setText(getString(R.string.STR_ChgOverTempRel) + String.valueOf(Integer.parseInt(PrmInfo.TempChgHRelVal,16) - 40)+ "\u2103" );
		mTextView_ChgUnderTempPro.setText(getString(R.string.STR_ChgUnderTempPro) + String.valueOf(Integer.parseInt(PrmInfo.TempChgLProVal,16) - 40) + "\u2103" );
		mTextView_ChgUnderTempRel.setText(getString(R.string.STR_ChgUnderTempRel) + String.valueOf(Integer.parseInt(PrmInfo.TempChgLRelVal,16) - 40) + "\u2103" );
		
		
		mTextView_DchgCurrPro.setText(getString(R.string.STR_DisChargeCurrPro1) + String.valueOf(Integer.parseInt(PrmInfo.CurrDProVal1,16)/100.0) + "A");
		mTextView_DchgCurrDelay.setText(getString(R.string.STR_DisChargeCurrDelay1) + String.valueOf(Integer.parseInt(PrmInfo.CurrDdelay1,16)*10) + "ms");
		mTextView_DchgCurrPro2.setText(getString(R.string.STR_DisChargeCurrPro2) + String.valueOf(Integer.parseInt(PrmInfo.CurrDProVal2,16)/100.0) + "A");
		mTextView_DchgCurrDelay2.setText(getString(R.string.STR_DisChargeCurrDelay2) + String.valueOf(Integer.parseInt(PrmInfo.CurrDdelay2,16)*10) + "ms");
		
		
		// Discharge thresholds use the same scales as the charge side: millivolts, 0.01 A and 10
		// ms steps.
		mTextView_UnderVoltPro.setText(getString(R.string.STR_UnderVoltPro) + String.valueOf(Integer.parseInt(PrmInfo.VoltLProVal,16)/1000.0) + "V");
		mTextView_UnderVoltDelay.setText(getString(R.string.STR_UnderVoltDelay) + String.valueOf(Integer.parseInt(PrmInfo.VoltLdelay,16)*10) + "ms");
		mTextView_UnderVoltRel.setText(getString(R.string.STR_UnderVoltRel) + String.valueOf(Integer.parseInt(PrmInfo.VoltLRelVal,16)/1000.0) + "V");
		
		
		// Each discharge temperature also subtracts the 40-degree offset.
		mTextView_DchgOverTempPro.setText(getString(R.string.STR_DChgOverTempPro) + String.valueOf(Integer.parseInt(PrmInfo.TempDchgHProVal,16) - 40) + "\u2103" );
		mTextView_DchgOverTempRel.setText(getString(R.string.STR_DChgOverTempRel) + String.valueOf(Integer.parseInt(PrmInfo.TempDchgHRelVal,16) - 40)+ "\u2103");
		mTextView_DchgUnderTempPro.setText(getString(R.string.STR_DChgUnderTempPro) + String.valueOf(Integer.parseInt(PrmInfo.TempDchgLProVal,16) - 40) + "\u2103");
		mTextView_DchgUnderTempRel.setText(getString(R.string.STR_DChgUnderTempRel) + String.valueOf(Integer.parseInt(PrmInfo.TempDchgLRelVal,16) - 40) + "\u2103");

		 
	}
	
	
	
}
