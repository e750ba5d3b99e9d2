/*
 * Button events reported in impressions; each constant carries the text sent as the action
 * parameter of the impression URL.
 */
package com.lanletra.tofa;

enum WalmartButtonActions {

    DISPLAY_BUTTON("buynow_button_impression"), SET_ITEMS("buynow_button_set_items"), ADD_ITEM("buynow_button_add_item"), REMOVE_ITEM("buynow_button_remove_item"), UPDATE_ITEM("buynow_button_update_item");

    private String mActionDesc;

    WalmartButtonActions(String desc) {
        mActionDesc = desc;
    }

    String getActionDesc() {
        return mActionDesc;
    }
}
