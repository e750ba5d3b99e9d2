/*
 * Request input adding one session log entry on top of the inherited InputCfg settings.
 */
package com.pelnezo.tryitonme.service.inputs;

import com.pelnezo.tryitonme.service.dto.SessionLogDTO;

public class AddSessionLogInput extends BaseInput {
    public SessionLogDTO SessionLog;
}
