package com.pelnezo.tryitonme;

/**
 * Holds one backend environment: its display name, application id, host and service URLs.
 * ServersActivity builds these for its list and passes the selected one to setServer.
 */
public class ServerInfo 
{
	public String name;
	public int appId;
	public String host;
	public String userSrv;
	public String vendorSrv;
	public String imgProcessSrv;
	public String imageProvider;
	
	public ServerInfo(String name, int appId, String host, String userSrv, String vendorSrv, String imgProcessSrv, String imageProvider)
	{
		this.name = name;
		this.appId = appId;
		this.host = host;
		this.userSrv = userSrv;
		this.vendorSrv = vendorSrv;
		this.imgProcessSrv = imgProcessSrv;
		this.imageProvider = imageProvider;
	}
}
