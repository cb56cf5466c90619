package com.fensaria.muse;

/**
 * Result of a call the user can back out of; the ordinal is what the Unity bridge sends.
 */
public enum CancelableResult {
    success,
    error,
    cancel
}
