package com.fensaria.muse;

/**
 * Result of a call that either works or fails; the ordinal is what the Unity bridge sends.
 */
public enum SimpleResult {
    success,
    error
}
