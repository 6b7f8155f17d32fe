/*
 * Stand-in for Google Play services, which no registry serves here: only the members that the
 * backup screen and dialog call. Not the real library.
 */
package com.google.android.gms.common.api;

/**
 * A service that a client may use, such as Drive.API.
 */
public final class Api {
}
