/*
 * Resets the logged-in session held in MyInfoFragment's static fields. AppState holds no data
 * itself, and its singleton exists only to reach reset.
 */
package com.renrivia.cheshangying.utils;

import com.renrivia.cheshangying.fragment.MyInfoFragment;

/**
 * The in-memory session state, kept in MyInfoFragment's statics.
 */
public class AppState {

    private static AppState instance;

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Clears the session statics back to their logged-out values.
     */
    public void reset() {
        MyInfoFragment.isLoggedIn = false;
        MyInfoFragment.userToken = "";
        MyInfoFragment.userId = "";
        MyInfoFragment.userAccount = "";
        MyInfoFragment.userPhone = "";
        MyInfoFragment.userName = "";
        MyInfoFragment.userCode = "";
        MyInfoFragment.password = "";
        MyInfoFragment.alias = "";
        MyInfoFragment.bankCard = "";
        MyInfoFragment.bankName = "";
        MyInfoFragment.bankHolder = "";
        // The logged-out values are not uniform: perfectStatus goes to -1 rather than 0, and
        // integralText and photoUrl go to null while the other texts become empty strings, so code
        // reading those two sees null after a reset.
        MyInfoFragment.perfectStatus = -1;
        MyInfoFragment.integralText = null;
        MyInfoFragment.photoUrl = null;
        MyInfoFragment.unreadMsgCount = 0;
        MyInfoFragment.sysMsgCount = 0;
        MyInfoFragment.loginFlag = 0;
    }
}
