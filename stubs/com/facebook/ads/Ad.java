// Stand-in for the ad service's SDK, which is not used here: an ad that a listener is told about.
package com.facebook.ads;

public interface Ad {
}
