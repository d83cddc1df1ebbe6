package com.norlemex.b.listener;

import com.cylalix.tymposapi.b_2;

import java.util.HashMap;

/**
 * Empty bodies for every b_2 method, so a subclass overrides only the overloads it needs. Several
 * share a name and differ only by parameter type.
 */
public class TymPosListenerAdapter implements b_2 {
    @Override
    public void a(boolean success) {

    }

    @Override
    public void b(boolean resultCode) {

    }

    @Override
    public void a(boolean[] plugStatus) {

    }

    @Override
    public void a(byte[] macValue) {

    }

    @Override
    public void a(HashMap transactionResult) {

    }

    @Override
    public void a() {

    }

    @Override
    public void b(HashMap msg) {

    }

    @Override
    public void c(HashMap reason) {

    }

    @Override
    public void d(HashMap extraInfo) {

    }
}
