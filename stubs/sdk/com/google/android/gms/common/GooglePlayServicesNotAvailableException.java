// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are missing on the device.
// The stand-ins here always serve, so nothing throws it; callers catch it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
