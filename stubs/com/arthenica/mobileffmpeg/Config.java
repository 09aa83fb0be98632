/*
 * Replacement for mobile-ffmpeg's Config, which no reachable registry serves: only the return
 * code that the app compares with.
 */
package com.arthenica.mobileffmpeg;

public class Config {

    public static final int RETURN_CODE_SUCCESS = 0;
}
