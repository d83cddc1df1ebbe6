/*
 * One node of a region tree, with an id, a level, a name and a child list, usable both as a picker
 * entry and as serializable data.
 */
package com.norlemex.android.bean;

import com.bigkoo.pickerview.model.IPickerViewData;

import java.io.Serializable;
import java.util.List;

public class LocationItem implements IPickerViewData,Serializable {
    public int id;
    public int areaLevel;
    public String areaName;
    /**
     * Children form the next level down; both constructors leave this list null.
     */
    public List<LocationItem> childrenList;

    public LocationItem() {
    }

    public LocationItem(int id, String areaName) {
        this.id = id;
        this.areaName = areaName;
    }

    @Override
    public String getPickerViewText() {
        // The picker library asks each entry for this text, so every entry is labelled with its
        // area name.
        return areaName;
    }

    @Override
    public String toString() {
        return "LocationItem{" +
                "id='" + id + '\'' +
                ", areaLevel=" + areaLevel +
                ", areaName='" + areaName + '\'' +
                ", childrenList=" + childrenList +
                '}';
    }
}
