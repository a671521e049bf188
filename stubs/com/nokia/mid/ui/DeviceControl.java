/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's vibrator,
 * printed as one line a call.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(int frequency, long duration)
	{
		System.out.println("DeviceControl.startVibra " + frequency + "% " + duration + " ms");
	}

	public static void stopVibra()
	{
		System.out.println("DeviceControl.stopVibra");
	}
}
