package com.pax.dal;

/** Stand-in for the PAX terminal's system settings (see IDAL). */
public interface ISys {
    void showNavigationBar(boolean show);
}
