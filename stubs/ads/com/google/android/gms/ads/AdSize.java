// Stand-in for the ad SDK's banner size (com.google.android.gms.ads.AdSize): the one size the
// app asks for, with nothing behind it.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
