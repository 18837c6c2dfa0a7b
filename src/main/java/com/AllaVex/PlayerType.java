package com.AllaVex;

/** How the audio is played. */
public enum PlayerType {
    /**
     * The only constant, so a non-null PlayerType is always STREAM.
     */
    STREAM
}
