/*
 * Two-valued outcome used by AuthInfo for pass or fail.
 */
package com.melvelia.oaf.device;

public enum Status {
    OK, FAIL
}
