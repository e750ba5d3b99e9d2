package com.pelnezo.tryitonme.service.inputs;

import com.pelnezo.tryitonme.service.dto.SessionDTO;

/**
 * Request input starting a session, carrying the session description alongside the inherited
 * InputCfg.
 */
public class StartSessionInput extends BaseInput {
    public SessionDTO Session;
}
