/*
 * Holds one static address string; each construction resets it to the literal text "null".
 */
package com.melrelix.mtmoduledemo;

public class CtrlInfo
{
	static String prBTADDR_ctr;
	CtrlInfo()
	{
		prBTADDR_ctr = "null";
	
	}
}
