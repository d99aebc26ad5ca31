package com.tallanix.idea.utils;

import android.os.Build;

public class DeviceUtil {

    /**
     * For example "Samsung SM-G960F". The maker is left out when the model already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model
                : manufacturer + " " + model;
        if (name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
