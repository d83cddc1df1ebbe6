/*
 * Single-method callback handed UpdateProgress values as they are produced.
 */
package com.melvelia.oaf.device;

public interface IProcess {
    void updateProgress(UpdateProgress updateProgress);
}
