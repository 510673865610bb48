package resources;

import com.heytap.colorfulengine.R;

/**
 * The package lists that count as phone and camera apps for the phone and camera variables.
 */
public final class AppSwitchResources {
    public static final int phoneApps = R.array.stick_phone_apps;
    public static final int cameraApps = R.array.stick_camera_apps;
}
