package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.StoreDTO;

/**
 * Response holding the stores as an array rather than a List, unlike the other results here.
 */
public class GetStoresResult extends Result {
    public StoreDTO[] Stores;
}
