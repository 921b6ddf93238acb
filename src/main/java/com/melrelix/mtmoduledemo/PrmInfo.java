/*
 * Holds the board's protection parameters as static strings shared across the whole app, so every
 * reader sees the last value anyone wrote. The package-private constructor is the only reset:
 * constructing any instance puts every field back to "0", which also wipes values that other code
 * stored earlier.
 */
package com.melrelix.mtmoduledemo;

/**
 * Protection parameters of the board as hex strings; all fields are static and shared.
 */
public class PrmInfo {
	static String prBTADDR;
	static String CellNum;
	static String Addr;
	static String EnergyDesign;
	static String Rsense;
	static String Vref;
	static String PsaveEn;
	static String BlanceMode;
	static String BlanceStartVolt;
	static String BlanceDiffVolt;
	static String VoltHProVal;
	static String VoltHdelay;
	static String VoltHRelVal;
	static String VoltLProVal;
	static String VoltLdelay;
	static String VoltLRelVal;
	static String CurrSProVal;
	static String CurrCProVal;
	static String CurrCdelay;
	static String CurrDProVal1;
	static String CurrDdelay1;
	static String CurrDProVal2;
	static String CurrDdelay2;
	static String TempChgHProVal;
	static String TempChgHRelVal;
	static String TempChgLProVal;
	static String TempChgLRelVal;
	static String TempDchgHProVal;
	static String TempDchgHRelVal;
	static String TempDchgLProVal;
	static String TempDchgLRelVal;
	static String CD_PRO_LOCK2;
	static String Send_mark_SN;

	/**
	 * Each new instance resets every shared field to "0".
	 */
	PrmInfo()
	{
		// Until the first instance is made, these fields are null rather than "0", so code that
		// reads them earlier gets null.
		prBTADDR = "0";
		CellNum = "0";
		Addr = "0";
		EnergyDesign = "0";
		Rsense = "0";
		Vref = "0";
		PsaveEn = "0";
		BlanceMode = "0";
		BlanceStartVolt = "0";
		BlanceDiffVolt = "0";
		VoltHProVal = "0";
		VoltHdelay = "0";
		VoltHRelVal = "0";
		VoltLProVal = "0";
		VoltLdelay = "0";
		VoltLRelVal = "0";
		CurrSProVal = "0";
		CurrCProVal = "0";
		CurrCdelay = "0";
		CurrDProVal1 = "0";
		CurrDdelay1 = "0";
		CurrDProVal2 = "0";
		CurrDdelay2 = "0";
		TempChgHProVal = "0";
		TempChgHRelVal = "0";
		TempChgLProVal = "0";
		TempChgLRelVal = "0";
		TempDchgHProVal = "0";
		TempDchgHRelVal = "0";
		TempDchgLProVal = "0";
		TempDchgLRelVal = "0";
		CD_PRO_LOCK2 = "0";
		Send_mark_SN = "0";
	}
}
