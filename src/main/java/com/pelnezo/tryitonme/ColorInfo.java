/*
 * Plain mutable record of one color option and whether it is selected.
 */
package com.pelnezo.tryitonme;

public class ColorInfo {
	public int 		ID;
	public String 	Name;
	public String 	Color;
	public String 	PhotoUrl;
	public boolean 	IsSelected;
}
