/*
 * Implements the tymposapi PosListener with no-op methods, and the rest of this file adds nothing
 * else. Unlike the abstract QPOS adapter, this class is concrete, so it can be created and
 * registered directly.
 */
package com.norlemex.b.listener;

import com.cylalix.tymposapi.PosListener;

import java.util.HashMap;

/**
 * Empty bodies for every PosListener method, so a subclass overrides only the callbacks it needs.
 */
public class TymPosListenerAdapter implements PosListener {
    @Override
    public void onDeviceOpened(boolean success) {

    }

    @Override
    public void onDeviceChecked(boolean resultCode) {

    }

    @Override
    public void onStatusChecked(boolean[] plugStatus) {

    }

    @Override
    public void onMacReceived(byte[] macValue) {

    }

    /**
     * The raw HashMap result is ignored here; only an override sees it.
     */
    @Override
    public void onTransactionResult(HashMap transactionResult) {

    }

    /**
     * A release notice is ignored unless overridden.
     */
    @Override
    public void onReleased() {

    }

    @Override
    public void onStatusUpdate(HashMap msg) {

    }

    @Override
    public void onCardRejected(HashMap reason) {

    }

    @Override
    public void onCardRead(HashMap extraInfo) {

    }
}
