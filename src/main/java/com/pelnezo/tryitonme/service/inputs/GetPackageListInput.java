package com.pelnezo.tryitonme.service.inputs;

import java.util.List;

/**
 * Request input for packages matching a SKU list, with a flag limiting images to URLs.
 */
public class GetPackageListInput extends BaseInput {
    public boolean ImageUrlOnly;

    public List<String> SKUs;
}
