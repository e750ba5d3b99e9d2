// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services need an update or enabling.
// The stand-ins here always serve, so nothing throws it; callers catch it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
