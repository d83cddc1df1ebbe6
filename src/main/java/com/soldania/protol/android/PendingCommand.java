/*
 * Holds one command's byte payload and a state flag, which starts at the controller's check_false
 * value.
 */
package com.soldania.protol.android;

class PendingCommand {
    PendingCommand(BLECommandController controller) {
        this.controller = controller;
        state = BLECommandController.check_false;
    }

    final BLECommandController controller;

    int state;

    byte[] data;

}
