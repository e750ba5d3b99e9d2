/*
 * Response for a rendered user image: Base64 after and before photos, crop rectangle, products,
 * coupons, colour IDs and a duration.
 */
package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.CouponDTO;
import com.pelnezo.tryitonme.service.dto.ProductDetailsDTO;
import com.pelnezo.tryitonme.service.dto.RectangleDTO;

import java.util.List;

public class DownloadUserImageResult extends Result {
    public List<CouponDTO> Coupons;

    public RectangleDTO CropRect;

    public long Duration;

    /**
     * Colour IDs are boxed and may be null, while Duration is a primitive long defaulting to 0.
     */
    public Short EyeColorID;

    public Integer HairColorID;

    public String PhotoBase64;

    public String PhotoBeforeBase64;

    public List<ProductDetailsDTO> Products;

    public Short SkinColorID;

}
