package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.PackageDTO;

import java.util.List;

/**
 * Response listing packages alongside the inherited return code and message fields.
 */
public class GetPackageListResult extends Result {
    public List<PackageDTO> Packages;
}
