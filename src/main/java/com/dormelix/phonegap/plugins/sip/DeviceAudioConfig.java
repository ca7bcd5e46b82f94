package com.dormelix.phonegap.plugins.sip;

import android.media.AudioManager;
import android.os.Build;

public final class DeviceAudioConfig {

    /**
     * Work out audio mode.
     */
    public static int getInCallMode() {

        // MODE_NORMAL is the result when neither case below matches.
        int mode = AudioManager.MODE_NORMAL;

        if (Build.DEVICE.equalsIgnoreCase("blade")) {
            // Special setting for the "blade" device
            mode = AudioManager.MODE_IN_CALL;

        } else if (getApiLevel() < 5) {
            // MODE_IN_CALL below API level 5, MODE_NORMAL otherwise
            mode = AudioManager.MODE_IN_CALL;
        }

        return mode;
    }

    /**
     * Work out rx volume scale.
     */
    public static float getRxVolumeScale() {

        float scale;
        String manufacturer = Build.MANUFACTURER;

        // The checks run in order and the first match sets the scale; every other device keeps
        // 1.0.
        if (manufacturer.equalsIgnoreCase("motorola")) {
            // Special setting for Motorola devices

            scale = 0.5f;
        } else if (
                Build.DEVICE.toUpperCase().startsWith("GT-I9000") &&
                        getApiLevel() < 9) {
            // Special setting for GT-I9000 devices running 2.2 or below

            scale = 0.4f;

        } else {
            scale = 1.0f;
        }

        return scale;
    }

    /**
     * Get Android API level
     */
    private static int getApiLevel() {
        int level = 0;

        try {
            // SDK_INT is read by reflection; any failure leaves level at 0, which the callers
            // treat as below API 5 and below API 9.
            level = (Integer) Build.VERSION.class.getDeclaredField("SDK_INT").get(null);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return level;
    }
}
