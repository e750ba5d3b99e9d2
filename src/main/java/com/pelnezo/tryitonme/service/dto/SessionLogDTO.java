/*
 * One log entry of a session: a message, an optional category, creation and log times, four
 * attribute slots and a list of named parameters.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.Date;
import java.util.List;

public class SessionLogDTO {
    public String Message;
    public Date SysCreationDate;
    public Date LogDateTime;
    public String UniqueID;
    public Integer CategoryID;
    public List<SessionLogParamDTO> SessionLogParams;
    public long ID;
    public long SessionID;
    public String Attribute1;
    public String Attribute2;
    public String Attribute3;
    public String Attribute4;
}
