// Stand-in for Google Play services' GoogleApiClient: a connection to Play services APIs; the app only drops it.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {

    public abstract void disconnect();
}
