/*
 * Stand-in for the Bluebird handset's key mapper service (context.getSystemService("keymapper")):
 * holds which key code is remapped to which. A stock Android context has no such service.
 */
package com.bluebird.keymapper;

import com.bluebird.keymapper.data.KeyMapperData;

import java.util.HashMap;
import java.util.Map;

public class KeyMapperManager {
    private final Map<Integer, KeyMapperData> mappings = new HashMap<>();

    public void setKeyMapping(int keyCode, int targetKey) {
        mappings.put(keyCode, new KeyMapperData(targetKey));
    }

    public void removeKeyMapSetting(int keyCode) {
        mappings.remove(keyCode);
    }

    public KeyMapperData getKeyMapping(int keyCode) {
        return mappings.get(keyCode);
    }
}
