/*
 * Request input for fetching a rendered user image, chosen by SKUs, paint prescriptions, alpha and
 * opacity lists, size, source and photo or model.
 */
package com.pelnezo.tryitonme.service.inputs;

import com.pelnezo.tryitonme.service.dto.PaintPrescriptionDTO;

import java.util.List;

public class DownloadUserImageInput extends BaseInput {
    public List<Integer> Alphas;

    public boolean GetBase64Images;

    public boolean GetBeforeAfter;

    public Integer Height;

    public Integer ModelId;

    public List<Integer> Opacities;

    public List<PaintPrescriptionDTO> PaintPrescriptions;

    public List<String> SKUs;

    public String Source;

    /**
     * PhotoId and ModelId are boxed, so either may be null when not supplied.
     */
    public Long PhotoId;

    public Integer Width;
}
