/*
 * Extends ColorInfo with an optional degree and an undertone string.
 */
package com.pelnezo.tryitonme.service.dto;

import com.pelnezo.tryitonme.ColorInfo;

public class SkinColorDTO extends ColorInfo {
    public Short Degree;
    public String Undertone;
}
