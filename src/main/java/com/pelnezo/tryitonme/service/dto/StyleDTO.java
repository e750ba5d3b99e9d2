/*
 * A named style with a group ID and a photo URL.
 */
package com.pelnezo.tryitonme.service.dto;

public class StyleDTO {
    public int GroupID;
    public int ID;
    public String Name;
    public String PhotoUrl;
}
