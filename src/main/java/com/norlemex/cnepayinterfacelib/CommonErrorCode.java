/*
 * Has no members, so implementing it adds nothing.
 */
package com.norlemex.cnepayinterfacelib;

public interface CommonErrorCode {
}
