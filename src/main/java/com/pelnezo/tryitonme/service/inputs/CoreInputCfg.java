/*
 * Holds per-request settings reached through BaseInput: app, language, session, user, paging,
 * operation and request identifiers.
 */
package com.pelnezo.tryitonme.service.inputs;

import java.util.Dictionary;

public class CoreInputCfg {
    public int AppID;

    /**
     * Dictionary is abstract, so a caller must supply a concrete subclass such as Hashtable.
     */
    public Dictionary<String, String> Attributes;

    public Long ClientSessionID;

    public int LanguageCode;

    public String Operation;

    public Integer PageNumber;

    public Integer PageSize;

    public String RequestID;

    public String ScenarioName;

    public String SessionToken;

    public Long UserID;
}
