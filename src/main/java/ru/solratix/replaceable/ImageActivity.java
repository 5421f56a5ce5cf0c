/*
 * Screen that pages through the server-side images of one part and uploads new camera photos for
 * it. onCreate reads the part id from the intent and logs in through Rest, and LoginCallback then
 * requests the image list. ListCallback parses the list and shows the first image; each draw asks
 * Rest for image bytes, which ImageCallback displays only if still current. For a new photo,
 * dispatchTakePictureIntent saves the camera image to a temp file whose path is kept in
 * currentPhotoPath. onActivityResult downsizes and uploads it, and SendCallback reloads the list.
 * onStop logs out.
 */
package ru.solratix.replaceable;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageActivity  extends AppCompatActivity {
    private Logger logger = Logger.getLogger(getClass().getName());

    private EditText imageNo, imageCnt;
    private ImageView imageView;
    /**
     * Part whose images are shown; ImageCallback compares it to drop replies for another part.
     */
    private Integer partId;
    private Rest rest;
    /**
     * Absolute path of the photo file handed to the camera, read again when the camera returns.
     */
    private String currentPhotoPath;

    private List<Entry> images;

    /**
     * One-based position in images; 0 means nothing is selected and the placeholder drawable is
     * shown.
     */
    private int img_index = 0;

    static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Target longest side in pixels, used to pick the decode sample size.
     */
    static final int LONGEST_SIZE_PHOTO = 1920;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.log(Level.INFO, "creating ImageActivity");

        setContentView(R.layout.activity_image);

        imageNo = findViewById(R.id.edit_img_valuenumber);
        imageCnt = findViewById(R.id.edit_img_valuecount);
        imageView = findViewById(R.id.img_currentimage);
        // The add button is enabled only on devices reporting some camera.
        findViewById(R.id.btn_img_imgadd).setEnabled(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));

        // Bundle.getInt yields 0 when the extra is missing.
        partId = getIntent().getExtras().getInt(CommonConstants.EXTRAX_PID);

        rest = Rest.fromSettings(this);
        // The image list is requested only after a successful login reply.
        rest.logIn(this, new LoginCallback());
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.log(Level.INFO, "resuming ImageListActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs whenever the screen is hidden, including while the camera app is in front. The
        // session may therefore be gone when the photo comes back.
        rest.logOut(this);
        logger.log(Level.INFO, "stopping ImageListActivity");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.log(Level.INFO, "analysing intent");
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first pass reads only width and height, without allocating pixels.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            bmOptions.inJustDecodeBounds = false;
            // The sample size is the integer ratio to the target. A 4000 by 3000 photo gives 4000
            // / 1920 = 2 and decodes at 2000 by 1500. Photos under 3840 pixels on the longest side
            // give 0 or 1 and decode at full size.
            bmOptions.inSampleSize = Math.max(photoW, photoH) / LONGEST_SIZE_PHOTO;
            Bitmap bm = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);

            logger.log(Level.INFO, "image readed");
            try {
                // The smaller JPEG at quality 80 overwrites the original file, so the upload sends
                // the re-encoded image.
                FileOutputStream ostream = new FileOutputStream(currentPhotoPath);
                bm.compress(Bitmap.CompressFormat.JPEG, 80, ostream);
                ostream.close();
                logger.log(Level.INFO, "resized");

                // With no stored session value after the logout in onStop, the screen logs in
                // again and starts the upload from the login reply.
                if (rest.get(CommonConstants.FIELD_SID) == null) {
                    logger.log(Level.INFO, "server disconnected");
                    rest.logIn(this, new CallCallback() {
                        @Override
                        public void receive(CallResult response) {
                            rest.sendImage(ImageActivity.this, currentPhotoPath, partId, new SendCallback());
                        }
                    });
                } else {
                    logger.log(Level.INFO, "server connected");
                    rest.sendImage(this, currentPhotoPath, partId, new SendCallback());
                }
            } catch (IOException ioe) {
                logger.log(Level.INFO, "unresized: "+ioe.getMessage());
                Toast.makeText(this, ioe.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onClickNavigation(View view) {
        switch (view.getId()) {
            case R.id.btn_img_navback:
                finish();
                break;
        }
    }

    public void onClickPresentation(View view) {
        switch (view.getId()) {
            case R.id.btn_img_nextimg:
                // Stops at the list size: with 3 images the index goes 1, 2, 3 and stays there.
                if (images != null && img_index < images.size())
                    img_index++;
                break;
            case R.id.btn_img_previmg:
                // Stops at 1, so backward paging never returns to the placeholder at 0.
                if (img_index > 1)
                    img_index--;
                break;
        }
        // Runs even when the index did not move, which requests the current image again.
        imageNo.setText(Integer.toString(img_index));
        drawImage();
    }

    public void onClickImagination(View view) {
        switch (view.getId()) {
            case R.id.btn_img_imgadd:
                dispatchTakePictureIntent();
                break;
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Without an app that handles image capture, the tap does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Part id and timestamp form the file name prefix; createTempFile appends a unique
            // suffix and the .jpg extension.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            try {
                File photoFile = File.createTempFile(partId+"_"+timeStamp, ".jpg", storageDir);
                currentPhotoPath = photoFile.getAbsolutePath();
                // The authority must match a FileProvider declared for the app, otherwise
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(this, "com.example.android.fileprovider",
                    photoFile);
                // The camera writes the full image into this file, so the result Intent is not
                // read.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            } catch (IOException ex) {
                logger.log(Level.WARNING, "creating file: "+ex.getMessage());
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void drawImage() {
        // Index 2 fetches the value of images.get(1), the second entry. The request is tagged with
        // the current part and index.
        if (img_index == 0) {
            imageView.setImageResource(R.drawable.ic_launcher_background);
        } else {
            rest.getImage(this, new ImageCallback(partId,img_index), images.get(img_index -1).getValue());
        }
    }

    /**
     * Each entry takes key, value and description, with an empty string for any absent field. When
     * parsing fails the list is returned empty or partly filled, never null, because entries added
     * before the exception stay.
     */
    private List<Entry> toImages(String responseString) {
        ArrayList<Entry> list = new ArrayList<>();
        try{
            JSONObject jsonObject = new JSONObject(responseString);
            String key, value, desc = "";
            JSONArray jsonArray = null;
            // the server sends a single object instead of an array when there is only one entry
            if (jsonObject.opt(CommonConstants.ENTRY) instanceof JSONArray) {
                logger.log(Level.INFO, "getPartImages -> ENTRY == array ");
                jsonArray = jsonObject.getJSONArray(CommonConstants.ENTRY);
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        key = jo.has("key") ? jo.getString("key") : "";
                        value = jo.has("value")? jo.getString("value") : "";
                        desc = jo.has("description") ? jo.getString("description") : "";
                        list.add(new Entry(key, value, desc));
                    }
                }
            } else {
                logger.log(Level.INFO, "getPartImages -> ENTRY != array ");
                // Throws when ENTRY is missing or not an object, so a reply without entries ends
                // in the catch with an empty list.
                JSONObject jo = jsonObject.getJSONObject(CommonConstants.ENTRY);
                key = jo.has("key") ? jo.getString("key") : "";
                value = jo.has("value")? jo.getString("value") : "";
                desc = jo.has("description") ? jo.getString("description") : "";
                list.add(new Entry(key, value, desc));
            }
        } catch (JSONException ex) {
            logger.log(Level.INFO, "[ImageActivity:ResponseToImages] JSONException: "+ex.getMessage());
        }

        return list;
    }

    private class LoginCallback implements CallCallback {
        @Override
        public void receive(CallResult response) {
            logger.log(Level.INFO, "Keep alive: ["+response.getResponseCode()+"] "+response.getResponseText());
            // On failure only a message is shown; no list is requested.
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Toast.makeText(ImageActivity.this, getResources().getString(R.string.error_connect), Toast.LENGTH_LONG).show();
            } else {
                // Resets the index and count before the list arrives.
                img_index = 0;
                imageCnt.setText(Integer.toString(0));
                logger.log(Level.INFO, "LOOKING FOR IMAGES OF "+partId);
                rest.getPartImages(ImageActivity.this, new ListCallback(), partId);
            }
        }
    }

    private class SendCallback implements CallCallback {
        @Override
        public void receive(CallResult response) {
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Reloads the list so the new image is counted; ListCallback then moves back to
                // the first image.
                rest.getPartImages(ImageActivity.this, new ListCallback(), partId);
            } else {
                logger.log(Level.SEVERE, "image send failed: [" + response.getResponseCode() + "] " + response.getResponseText());
                Toast.makeText(ImageActivity.this, "[" + response.getResponseCode() + "] " + response.getResponseText(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class ListCallback implements CallCallback {
        @Override
        public void receive(CallResult response) {
            logger.log(Level.INFO, "Image list: ["+response.getResponseCode()+"] "+response.getResponseText());
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Toast.makeText(ImageActivity.this, getResources().getString(R.string.error_connect), Toast.LENGTH_LONG).show();
            } else {
                images = toImages(response.getResponseText());
                imageCnt.setText(Integer.toString(images.size()));

                // Each reload shows the first image, or the placeholder when the list is empty.
                img_index = images.isEmpty() ? 0 : 1;
                imageNo.setText(Integer.toString(img_index));
                drawImage();
            }
        }
    }

    private class ImageCallback implements CallCallback {
        /**
         * Part and index captured when the request was made, checked against the screen state when
         * the reply arrives.
         */
        private final int part;
        private final int index;

        public ImageCallback(int part, int index) {
            this.part = part;
            this.index = index;
        }

        @Override
        public void receive(CallResult response) {
            // ignore responses that arrive after the user moved to another image
            if ((ImageActivity.this.partId == part)&&(ImageActivity.this.img_index == index)) {
                if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Toast.makeText(ImageActivity.this, getResources().getString(R.string.error_connect), Toast.LENGTH_LONG).show();
                    return;
                }
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Decodes at full resolution; decodeByteArray returns null for undecodable bytes,
                // which leaves the view without an image.
                bmOptions.inSampleSize = 1;
                byte[] data = response.getResponseData();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bmOptions);
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
