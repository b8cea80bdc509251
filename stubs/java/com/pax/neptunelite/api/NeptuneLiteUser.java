package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;

/**
 * Stand-in for the PAX terminal SDK's entry point (see com.pax.dal.IDAL). This machine is no PAX
 * terminal, so it has no device access to give: getDal fails, and the
 * caller goes on without one.
 */
public class NeptuneLiteUser {
    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    public IDAL getDal(Context context) throws Exception {
        throw new Exception("no PAX terminal on this device");
    }
}
