/*
 * Both callbacks always fail, because throw null raises a NullPointerException.
 */
package com.lorrilix.yourstock.settings;

public class StubCallbacks {

    public void onError(String error) {
        throw null;
    }

    public void onClose() {
        throw null;
    }

}
