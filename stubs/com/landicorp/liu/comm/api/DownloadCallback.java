/*
 * Stand-in for com.landicorp.liu.comm.api.DownloadCallback of Landi's closed communication
 * library (firmware download callback); only the members BasicReader.updateFirmware calls.
 */
package com.landicorp.liu.comm.api;

public interface DownloadCallback {
    void onDownloadProgress(int sent, int total);

    void onDownloadComplete();

    void onDownloadError(int errorCode, String message);
}
