/*
 * Plain holder for one installed app, filled field by field through setters; every field stays
 * null or zero until its setter runs. Only title, package name and icon have getters, so version
 * name, version code and description are set here but are not read back through this class.
 */
package classes;

import android.graphics.drawable.Drawable;

/**
 * One installed app as widget_prefs lists it for the clock-app choice.
 */
public class App {
	private String title;
	private String packageName;
	private String versionName;
	private int versionCode;
	private Drawable icon;
	private String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
