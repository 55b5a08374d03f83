// Stand-in for the ads SDK's initialisation status, handed to OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

/**
 * A bare class here with no adapter status map; the SDK's is an interface.
 */
public class InitializationStatus {
}
