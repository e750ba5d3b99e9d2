package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.ColorFamilyDTO;
import com.pelnezo.tryitonme.service.dto.EyeColorDTO;
import com.pelnezo.tryitonme.service.dto.HaircolorDTO;
import com.pelnezo.tryitonme.service.dto.SkinColorDTO;

import java.util.List;

/**
 * Response returning four independent lookup lists in one reply: colour families and the eye, hair
 * and skin colour lists, each typed by its own element class, alongside the inherited return code
 * and messages.
 */
public class GetColorFamilyListResult extends Result {
    public List<ColorFamilyDTO> ColorFamilies;

    public List<EyeColorDTO> EyeColors;

    public List<HaircolorDTO> HairColors;

    public List<SkinColorDTO> SkinColors;
}
