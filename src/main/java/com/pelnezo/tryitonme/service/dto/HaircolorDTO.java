/*
 * Adds nothing to ColorInfo; it only gives hair colors their own type.
 */
package com.pelnezo.tryitonme.service.dto;

import com.pelnezo.tryitonme.ColorInfo;

public class HaircolorDTO extends ColorInfo {
}
