// Stand-in for the ad SDK's request (com.google.android.gms.ads.AdRequest): an empty request that
// the stand-in AdView accepts and ignores.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
