package com.mivorio.dev725318.app789114;

/**
 * How the player gets remote tracks.
 */
public enum PlayerType {
    /**
     * The only constant, so every PlayerType value is STREAM.
     */
    STREAM
}
