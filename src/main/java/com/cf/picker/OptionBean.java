/*
 * Wraps one text label as a picker option whose display text is that label.
 */
package com.cf.picker;

import com.bigkoo.pickerview.model.IPickerViewData;

public class OptionBean implements IPickerViewData{

    public String txt = "";

    public OptionBean(String txt) {
        this.txt = txt;
    }

    @Override
    public String getPickerViewText() {
        return this.txt;
    }
}
