// Stand-in for the obfuscated XML handler of the TY audio-jack SDK: reads <config> elements
// whose attributes are the DeviceConfig fields (deviceType, factory, model, SampleRate, ...).
package com.cylalix.audio.manager.util;

import com.cylalix.audio.manager.model.DeviceConfig;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ConfigXmlHandler extends DefaultHandler {

    private final List<DeviceConfig> configs = new ArrayList<DeviceConfig>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName == null || localName.length() == 0 ? qName : localName;
        if (!"config".equals(name)) {
            return;
        }
        DeviceConfig config = new DeviceConfig();
        for (int i = 0; i < attributes.getLength(); i++) {
            String attr = attributes.getLocalName(i);
            if (attr == null || attr.length() == 0) {
                attr = attributes.getQName(i);
            }
            try {
                Field field = DeviceConfig.class.getField(attr);
                if (field.getType() == String.class) {
                    field.set(config, attributes.getValue(i));
                }
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
                // not a setting of this SDK
            }
        }
        configs.add(config);
    }

    /** The configurations read. */
    public List<DeviceConfig> a() {
        return configs;
    }
}
