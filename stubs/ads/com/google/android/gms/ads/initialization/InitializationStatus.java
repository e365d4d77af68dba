// Stand-in for Google Mobile Ads' InitializationStatus: the status handed to the completion
// callback; it carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
