/*
 * Builds request ids and request signatures by hashing concatenated strings. Changing the fixed
 * trailing constant, or the order of the parts, changes every value produced.
 */
package com.norlemex.android.http.util;

import com.norlemex.android.util.Sha1Utils;
import com.norlemex.android.util.SecureHashUtil;

import java.util.UUID;

public class RequestSigner {

    public final static String createRequestId() {
        String uuid = UUID.randomUUID().toString();
        return Sha1Utils.sha1("android" + uuid + System.currentTimeMillis());
    }

    public final static String signWithMiddle(String signKey, String reqId, String bodyMix) {
        // The parts are joined as key, body, request id, which is not the order of the parameters.
        return SecureHashUtil.hash(signKey + bodyMix + reqId + "zft");
    }

    public final static String signPair(String signKey, String salt) {
        return SecureHashUtil.hash(signKey + salt + "zft");
    }
}
