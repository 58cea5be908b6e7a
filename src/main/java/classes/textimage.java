/*
 * Pairs one bitmap with one label as a row item for ListAdapter.
 */
package classes;

import android.graphics.Bitmap;

public class textimage {
	public Bitmap im;
	public String text;
	public textimage(Bitmap im, String text)
	{
		this.im=im;
		this.text=text;
	}
}
