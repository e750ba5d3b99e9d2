/*
 * An integer rectangle given by X and Y plus width and height.
 */
package com.pelnezo.tryitonme.service.dto;

public class RectangleDTO {
    public int X;
    public int Y;
    public int Width;
    public int Height;
}
