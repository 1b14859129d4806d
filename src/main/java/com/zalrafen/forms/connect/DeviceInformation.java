/*
 * Captures the device manufacturer, model and Android release from android.os.Build once at
 * construction and exposes them through read-only getters.
 */
package com.zalrafen.forms.connect;

public class DeviceInformation {
	private String manufacturerName;
	private String modelName;
	private String androidVersion;
	
	public DeviceInformation()
	{
		manufacturerName = android.os.Build.MANUFACTURER;
		modelName = android.os.Build.MODEL;
		androidVersion = android.os.Build.VERSION.RELEASE;
	}
	
	public String getManufacturerName()
	{
		return manufacturerName;
	}
	
	public String getModelName()
	{
		return modelName;
	}
	
	public String getAndroidVersion()
	{
		return androidVersion;
	}
}
