/*
 * Adds a microphone-permission check for activities with voice input, returning true only when
 * RECORD_AUDIO is already granted.
 */
package com.tallanix.idea.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;

public abstract class VoiceAblilityActivity extends PhotoAbilityActivity {

    @RequiresApi(api = Build.VERSION_CODES.M)
    protected boolean startAudioPermission() {
        boolean granted = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO);
        // When the permission is not granted, a request goes out under code 201 and false is
        // returned; the user's answer arrives later through the activity's permission-result
        // callback.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {android.Manifest.permission.RECORD_AUDIO};
            int permsRequestCode = 201;
            requestPermissions(perms, permsRequestCode);
        } else {
            granted = true;
        }
        return granted;
    }
}
