/*
 * Callback base whose success, failure and progress hooks do nothing unless overridden.
 */
package com.zaldalia.P84.lib.inter;

public abstract class IResult {
    protected void onSuccess() {};

    protected void onFail(String error) {};

    protected void onProgress(int progress, int max){};

}
