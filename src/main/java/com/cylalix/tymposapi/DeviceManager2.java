package com.cylalix.tymposapi;

import android.content.Context;

import com.cylalix.command.CommandFactory;
import com.cylalix.command.CommandSet;
import com.cylalix.command.DeviceModel;
import com.cylalix.device.facade.DeviceTotalAbility;

/**
 * The facade API's reader manager (DeviceApi), the twin of DeviceManager: a process-wide
 * singleton on the TY_71142 command table.
 */
public class DeviceManager2 extends DeviceTotalAbility {

	private static DeviceManager2 instance;

	private DeviceManager2(CommandSet command, Context context) {
		super(command, context);
	}

	public static synchronized DeviceManager2 getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceManager2(CommandFactory.create(DeviceModel.TY_71142), context);
		}
		return instance;
	}
}
