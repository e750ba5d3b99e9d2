/*
 * Request input for products by SKU, with flags for root-only items, image inclusion and image
 * URLs, plus image dimensions.
 */
package com.pelnezo.tryitonme.service.inputs;

import java.util.List;

public class GetProductListInput extends BaseInput {
    public int ImageHeight;

    public boolean ImageUrlOnly;

    public int ImageWidth;

    public boolean IncludeImages;

    public boolean RootOnly;

    public List<String> SKUs;
}
