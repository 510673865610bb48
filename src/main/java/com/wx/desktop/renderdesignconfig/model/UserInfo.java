package com.wx.desktop.renderdesignconfig.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's state that the scene conditions read: role, owned DLCs, the properties the host app
 * sends, and the last weather reading.
 */
public class UserInfo {
    public int roleID;
    public List<Integer> dlcList = new ArrayList<>();
    /** Property id to value, from the host's "set_data_properties_from_server" event. */
    public java.util.Map<Integer, Integer> properties = new java.util.HashMap<>();
    /** Time of the weather reading, ms. */
    public long dataUpdateTime;
    public String temperature = "";
    public int weather;
}
