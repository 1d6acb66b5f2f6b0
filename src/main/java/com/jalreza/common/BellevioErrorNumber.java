/*
 * Network-neutral error names; each ad type maps them by name onto its own error code enum.
 */
package com.jalreza.common;

public enum BellevioErrorNumber {
    UnKnown, NoFill, Internal, InvalidSpot, FailedToPlayback, Timeout
}
