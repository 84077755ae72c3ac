// Stand-in for Google Play services' GoogleApiClient (not served): only declared, never built.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
