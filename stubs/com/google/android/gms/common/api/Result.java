/*
 * Stand-in for Google Play services, which no registry serves here: only the members that the
 * backup screen and dialog call. Not the real library.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
