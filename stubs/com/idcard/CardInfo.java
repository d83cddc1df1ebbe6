// Stand-in for the closed OCR SDK's result (com.idcard.CardInfo): the fields read from one picture.
package com.idcard;

import java.io.Serializable;
import java.util.EnumMap;

public class CardInfo implements Serializable {
    private final EnumMap<TFieldID, String> fields = new EnumMap<TFieldID, String>(TFieldID.class);

    public void setFieldString(TFieldID id, String value) {
        fields.put(id, value);
    }

    public String getFieldString(TFieldID id) {
        return fields.get(id);
    }
}
