/*
 * Extends PinpadTransaction with one shared instance tied to a command set for a single device
 * model. getInstance creates the command set and the instance once on first use; later calls
 * return the same object and ignore the Context they pass.
 */
package com.cylalix.tymposapi;

import android.content.Context;

import com.cylalix.command.CommandFactory;
import com.cylalix.command.CommandSet;
import com.cylalix.command.DeviceModel;
import com.cylalix.device.PinpadTransaction;

public class DeviceManager extends PinpadTransaction {

    private static CommandSet sdkInstance;

    private static DeviceManager instance;

    public DeviceManager(CommandSet command, Context context) {
        super(command, context);
    }

    public static DeviceManager getInstance(Context context) {
        if (sdkInstance == null) {
            sdkInstance = CommandFactory.create(DeviceModel.TY_71142);
        }

        if (instance == null) {
            instance = new DeviceManager(sdkInstance, context);
        }

        return instance;
    }

    /**
     * Uses the static command set, which is null until getInstance has run at least once.
     */
    public boolean checkDevice(Object params) {
        return sdkInstance.setCommandFormat(params);
    }
}
