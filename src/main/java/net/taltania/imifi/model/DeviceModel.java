/*
 * Device queries whose results come back through DeviceModelImpl's listener callbacks rather than
 * as return values.
 */
package net.taltania.imifi.model;

public interface DeviceModel 
{
	void getDeviceStatus(DeviceModelImpl.OnObtainDeviceDetailsListener listener);
	void getResolvePerson(int i,DeviceModelImpl.OnObtainDeviceDetailsListener listener);
	void getResoveSSID(String algorithm,DeviceModelImpl.OnObtainDeviceDetailsListener listener);
}
