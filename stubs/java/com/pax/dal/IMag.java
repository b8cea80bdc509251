package com.pax.dal;

/** Stand-in for the PAX terminal's magnetic stripe reader (see IDAL). */
public interface IMag {
    void open() throws Exception;

    void close() throws Exception;

    void reset() throws Exception;

    boolean isSwiped() throws Exception;

    TrackData read() throws Exception;
}
