/*
 * Response field names as constants, each value equal to its field name.
 */
package com.norlemex.android.http.api;

public interface EncryptOnlyForResponseParams {

    String identityCard = "identityCard";
    String idNumber = "idNumber";
    String bankCard = "bankCard";
    String accountNo = "accountNo";
    String loginToken = "loginToken";
    String cardTail = "cardTail";
}
