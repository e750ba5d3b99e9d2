package com.pelnezo.tryitonme.service.dto;

import java.util.Date;

/**
 * A single name-value pair attached to a session log entry.
 */
public class SessionLogParamDTO {
    public String ParamName;
    public String ParamValue;
    public Date SysCreationDate;
    public long ID;
}
