/*
 * Contract for objects that expose a single recycle method.
 */
package com.norlemex.android.views;

public interface Recyclable {
    public void recycle();
}
