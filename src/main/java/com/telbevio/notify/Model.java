/*
 * Holds the data for one row of a CustomListAdapter list: icon bitmap, name, detail text, state
 * flags, colour, option and a hash value. It is a plain container with getters and setters that do
 * no checks.
 */
package com.telbevio.notify;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Model {

	int id;	
	int icon;
	String name;
	String pkgname;
	/**
	 * These Boolean fields start as null until set, so unboxing a getter's result before setting
	 * it throws.
	 */
	Boolean bCheckVisibility;
	Boolean bCheckEnabled;
	Boolean bNotify;
	String CNState;
	Bitmap imaBitmap;
	/**
	 * Starts as black and is read and written through getImportance and setImportance.
	 */
	int colorOption=Color.BLACK;
	/**
	 * Boxed but starts as false, so the primitive getSelected works before any set.
	 */
	Boolean selected=false;
	NotificationService.OPTIONS option;
	int hashall;


	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}
		
	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getPkgName() {
		return pkgname;
	}

	public void setPkgName(String pkgname) {
		this.pkgname = pkgname;
	}
	
	public String getCNState() {
		return CNState;
	}

	public void setCNState(String CNState) {
		this.CNState = CNState;
	}
	
	public Boolean getNotifyStatus() {
		return bNotify;
	}

	public void setNotifyStatus(Boolean bNotify) {
		this.bNotify = bNotify;
	}
	
	public Boolean getCheckVisibility() {
		return bCheckVisibility;
	}

	public void setCheckVisibility(Boolean bCheckVisibility) {
		this.bCheckVisibility = bCheckVisibility;
	}
	
	public Boolean getCheckEnabled() {
		return bCheckEnabled;
	}

	public void setCheckEnabled(Boolean bCheckEnabled) {
		this.bCheckEnabled = bCheckEnabled;
	}
	
	public Bitmap getImage() {
		return imaBitmap;
	}

	public void setImage(Bitmap imaBitmap) {
		this.imaBitmap = imaBitmap;
	}
	
	public int getImportance() {
		return colorOption;
	}

	public void setImportance(int colorOption) {
		this.colorOption = colorOption;
	}	
	
	public int getHash() {
		return hashall;
	}

	public void setHash(int hashall) {
		this.hashall = hashall;
	}	
	
	public NotificationService.OPTIONS getOption() {
		return option;
	}

	public void setOption(NotificationService.OPTIONS option) {
		this.option = option;
	}

    public boolean getSelected() {
            return selected;
    }

    public void setSelected(boolean selected) {
            this.selected = selected;
    }
    

}
