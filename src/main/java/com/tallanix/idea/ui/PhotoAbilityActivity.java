package com.tallanix.idea.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo or picks one from the gallery. Either way the image ends up as a new
 * IMG_<millis>.jpg in the app's external Pictures folder, and its path reaches loadFromPath.
 */
public abstract class PhotoAbilityActivity extends IDeaCommonActivity {
    private static final int REQUEST_CAMERA = 100;
    private static final int REQUEST_ALBUM = 101;

    /**
     * The file the camera writes into.
     */
    private String mPhotoPath;

    /**
     * Receives the picked image. Only RESULT_OK reaches it; a cancelled pick does nothing.
     */
    protected abstract void loadFromPath(String imagePath);

    protected void takePhoto() {
        File file = newPhotoFile();
        mPhotoPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // targetSdk 23, so a file Uri may be handed to the camera app.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    protected void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    /**
     * Asks for camera or album. Both entries call the overridable methods, so a subclass's checks
     * run.
     */
    protected void selectPhoto() {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            takePhoto();
                        } else {
                            choosePhoto();
                        }
                    }
                }).show();
    }

    /**
     * Returns true only if WRITE_EXTERNAL_STORAGE is already granted. Otherwise it requests the
     * permission with code 200 and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected boolean startStoragePermission() {
        boolean granted = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            int permsRequestCode = 200;
            requestPermissions(perms, permsRequestCode);
        } else {
            granted = true;
        }
        return granted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            loadFromPath(mPhotoPath);
        } else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            String path = copyToPictures(data.getData());
            if (path != null) {
                loadFromPath(path);
            }
        }
    }

    private File newPhotoFile() {
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Copies the picked image into a new file of its own, so the path lasts and its name is
     * unique. Returns null when the image cannot be read.
     */
    private String copyToPictures(Uri uri) {
        File file = newPhotoFile();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
