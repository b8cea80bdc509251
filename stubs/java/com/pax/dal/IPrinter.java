package com.pax.dal;

/** Stand-in for the PAX terminal's printer (see IDAL). */
public interface IPrinter {
    void init() throws Exception;

    void printStr(String text, String charset) throws Exception;

    void step(int pixels) throws Exception;

    int start() throws Exception;
}
