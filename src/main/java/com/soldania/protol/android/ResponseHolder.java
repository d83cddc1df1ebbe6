/*
 * Holds one response's integer status and payload bytes for the controller; the array is stored
 * and returned by reference, and until set, status is 0 and payload is null.
 */
package com.soldania.protol.android;

class ResponseHolder {
    ResponseHolder(BLECommandController controller) {
        this.controller = controller;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    byte[] payload;

    int status;

    final BLECommandController controller;

}
