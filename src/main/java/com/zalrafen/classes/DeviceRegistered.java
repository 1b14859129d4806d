/*
 * Holds a device's registration details: branch, route, service URL, device name, device ID, API
 * key and extra registrations.
 */
package com.zalrafen.classes;

public class DeviceRegistered {
    public boolean Registered;
    public int Branch;
    public int Route;
    public String URL;
    public String DeviceName;
    public String DeviceID;
    public String ApiKey;
    public String AdditionalRegistrations;

    /**
     * DeviceName is left null here.
     */
    public DeviceRegistered(){
        Registered = false;
        Branch = 0;
        Route = 0;
        URL = "";
        DeviceID="";
        ApiKey = "";
        AdditionalRegistrations = "";
    }

    public DeviceRegistered(int _branch, int _route, String _device_name, String _device_url, String _device_id, String _additional_registered_user,String _apikey){
        setRegistered(_branch, _route, _device_name, _device_url,_device_id,_additional_registered_user,_apikey);
    }

    public void setRegistered(int _branch, int _route, String _device_name, String _device_url, String _device_id,String _additional_registered_user,String _apikey){
        Branch = _branch;
        Route = _route;
        URL = _device_url;
        DeviceName = _device_name;
        DeviceID = _device_id;
        ApiKey = _apikey;
        AdditionalRegistrations= _additional_registered_user;
        // The device counts as registered only when both branch and route are nonzero. Example:
        // branch 5 with route 0 is unregistered.
        if (_branch==0||_route==0){
            Registered=false;
        }
        else {
            Registered=true;
        }
    }

    /**
     * A URL that is empty or only whitespace counts as no URL; URL must not be null.
     */
    public boolean hasURL(){
        return !URL.trim().equals("");
    }
}
