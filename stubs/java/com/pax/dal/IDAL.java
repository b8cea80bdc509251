package com.pax.dal;

/**
 * Stand-in for the PAX terminal SDK's device access, used only by the older-version classes in
 * org.qtproject.qt5.android.bindings; with the interfaces beside it, it holds the called members
 * only. This machine is no PAX terminal (see com.pax.neptunelite.api.NeptuneLiteUser).
 */
public interface IDAL {
    ISys getSys();

    IPrinter getPrinter();

    IMag getMag();
}
