package com.tomtom.navapp;

/**
 * Stand-in for the TomTom navigation app's Routeable. The app only names it in the signatures of
 * native callbacks; this launcher variant never creates one.
 */
public interface Routeable {
}
