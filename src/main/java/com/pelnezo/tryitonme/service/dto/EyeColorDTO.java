/*
 * Adds nothing to ColorInfo; it only gives eye colors their own type.
 */
package com.pelnezo.tryitonme.service.dto;

import com.pelnezo.tryitonme.ColorInfo;

public class EyeColorDTO extends ColorInfo {
}
