/*
 * Stand-in for Google Play services, which no registry serves here: only the members that the
 * backup screen and dialog call. Not the real library.
 */
package com.google.android.gms.common.api;

/**
 * An access scope that a client asks for, such as Drive.SCOPE_APPFOLDER.
 */
public final class Scope {
}
