package com.bravenix.indiaterlengkap;

/**
 * How the player gets its audio. Only streaming exists.
 */
public enum PlaybackType { STREAM }
