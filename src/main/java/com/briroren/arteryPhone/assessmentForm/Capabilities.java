/*
 * Holds the data for one option-choosing dialog: a title, a default value, Option choices added
 * one at a time, and the chosen option. Strings start empty and the list starts empty, so getters
 * return non-null until a setter stores null; mCurrentOption starts null.
 */
package com.briroren.arteryPhone.assessmentForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Capabilities implements Serializable{
    private static final long serialVersionUID = 1L;
    private String mDialogTitle = new String();
    private String mDefaultValue = new String();
    private List<Option> mOptionList = new ArrayList<Option>();
    private Option mCurrentOption;
    
    public void addOptionList(Option option) {
        this.mOptionList.add(option);
    }
    
    /**
     * Returns the internal list itself, so callers adding or removing entries change this object.
     */
    public List<Option> getOptionList(){
        return this.mOptionList;
    }
    
    public String getDialogTitle() {
        return mDialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.mDialogTitle = dialogTitle;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.mDefaultValue = defaultValue;
    }

    public Option getCurrentOption() {
        return mCurrentOption;
    }

    public void setCurrentOption(Option currentOption) {
        this.mCurrentOption = currentOption;
    }
}
