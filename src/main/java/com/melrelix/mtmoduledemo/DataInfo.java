/*
 * Battery readings held as static strings, so every instance shares them and constructing any
 * DataInfo resets them all to "0". Fragment1 parses these values as hexadecimal, so "0" lets those
 * parses succeed before real data is stored.
 */
package com.melrelix.mtmoduledemo;

public class DataInfo {	
	static String Time_t;
	static String Rtc_Year;
	static String Rtc_Month;
	static String Rtc_Date;
	static String Rtc_Weekday;	
	static String Rtc_Hours;
	static String Rtc_Minutes;
	static String Rtc_Seconds;
	static String VoltSum;
	static String CurrC;
	static String CurrD;
	static String WorkState;
	static String Vstate;
	static String Cstate;
	static String Tstate;
	static String Fetstate;
	static String Alarm;
	/**
	 * Two balance-state words, both reset to "0".
	 */
	static String BlanceState[] = new String[2];
	static String DchgNum;
	static String ChgNum;
	static String pEng;
	static String PwmHZ;
	static String RepairCells;
	
	static String cellnum_str;
	/**
	 * Room for 32 cell readings, but the constructor sets only indices 0–15. Slots 16–31 stay null
	 * until something assigns them.
	 */
	static String Vcell[] = new String[32];
	static String Temperature[] = new String[8];

	/**
	 * Since the fields are static, every new DataInfo(), including the one Fragment1 builds,
	 * overwrites values written through any other holder.
	 */
	DataInfo()
	{
		Time_t = "0";
		Rtc_Year = "0";
		Rtc_Month = "0";
		Rtc_Date = "0";
		Rtc_Weekday = "0";
		Rtc_Hours = "0";
		Rtc_Minutes = "0";
		Rtc_Seconds = "0";
		VoltSum = "0";
		CurrC = "0";
		CurrD = "0";
		WorkState = "0";
		Vstate = "0";
		Cstate = "0";
		Tstate = "0";
		Fetstate = "0";
		Alarm = "0";
		BlanceState[0] = "0";
		BlanceState[1] = "0";
		DchgNum = "0";
		ChgNum = "0";
		pEng = "0";
		PwmHZ = "0";
		RepairCells = "0";
		cellnum_str = "0";
			
		Vcell[0] = "0";
		Vcell[1] = "0";
		Vcell[2] = "0";
		Vcell[3] = "0";
		Vcell[4] = "0";
		Vcell[5] = "0";
		Vcell[6] = "0";
		Vcell[7] = "0";
		Vcell[8] = "0";
		Vcell[9] = "0";
		Vcell[10] = "0";
		Vcell[11] = "0";
		Vcell[12] = "0";
		Vcell[13] = "0";
		Vcell[14] = "0";
		Vcell[15] = "0";
		Temperature[0] = "0";
		Temperature[1] = "0";
		Temperature[2] = "0";
		Temperature[3] = "0";
		Temperature[4] = "0";
		Temperature[5] = "0";
		Temperature[6] = "0";
		Temperature[7] = "0";
	}
	

}
