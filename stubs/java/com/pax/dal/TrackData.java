package com.pax.dal;

/** Stand-in for the tracks read from a swiped card (see IMag). */
public interface TrackData {
    String getTrack2();
}
