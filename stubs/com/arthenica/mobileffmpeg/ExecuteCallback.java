/*
 * Replacement for mobile-ffmpeg's callback, which no reachable registry serves.
 * See FFmpeg in this folder.
 */
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {

    void apply(long executionId, int returnCode);
}
