/*
 * Mutable progress holder with no checks. State and progress stay 0 until set, and the setters
 * accept any value.
 */
package com.melvelia.oaf.device;

/**
 * 升级进度: 状态 (0 正常, 其余为错误) 和百分比
 */
public class UpdateProgress {
    private int state;
    private double progress;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
