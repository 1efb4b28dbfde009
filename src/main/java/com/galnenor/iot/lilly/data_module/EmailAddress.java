/*
 * Holds one list, which is null until setAddressList runs. The setter keeps the given list object
 * itself, so later changes to that list show here.
 */
package com.galnenor.iot.lilly.data_module;

import java.util.List;

/**
 * The e-mail addresses last used for a report. AppPreferences stores it as fastjson text, whose
 * key "addressList" comes from the getter and setter names, so renaming them loses saved lists.
 */
public class EmailAddress {

    private List<String> addressList;

    public List<String> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<String> addressList) {
        this.addressList = addressList;
    }
}
