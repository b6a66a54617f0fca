/*
 * Shows an edit-profile screen whose four text fields and avatar are filled from the logged-in
 * values held by mActivity.st, and sends the edited text through st.updateSettings when Done is
 * tapped. Tapping the avatar opens a popup to delete it or to pick a new one from a chooser that
 * offers the gallery and every camera app. onActivityResult settles on an image Uri, and
 * updateProfileImage shrinks it to a 200x200 JPEG in app storage and uploads it. selectedImageUri
 * and outputFileUri carry state between these steps, so openImageIntent must set outputFileUri
 * before a camera result can be used.
 */
package com.calmetec.katamba.profile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * mActivity is cast from getActivity(), so the fragment works only inside MainActivity; any other
 * host makes the cast in onCreateView throw ClassCastException.
 */
public class EditProfileFragment extends BaseFragment {
    View rootView;
    EditText fullNameText, emailText, usernameText, bioText;
    MainActivity mActivity;
    SimpleDraweeView profileImageView;

    Button doneButton;

    /**
     * The chooser is launched with this code, and onActivityResult ignores results that carry any
     * other code.
     */
    static final int YOUR_SELECT_PICTURE_REQUEST_CODE = 0;
    /**
     * Stays null until the delete option or a chooser result sets it; updateProfileImage decodes
     * whatever it holds at call time.
     */
    Uri selectedImageUri = null;
    /**
     * The file Uri handed to camera apps as EXTRA_OUTPUT, read back when the result brings no data
     * Uri.
     */
    private Uri outputFileUri;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_profile_fragment_layout, container, false);

        mActivity = (MainActivity) getActivity();
        mActivity.actionBar.setTitle(getString(R.string.EditProfile));

        profileImageView = rootView.findViewById(R.id.profileImageView);
        // Shows the current avatar from the stored URL until the user picks or deletes one.
        profileImageView.setImageURI(Uri.parse(mActivity.st.loggedAvatarUrl));

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePopupMenu(v);
            }
        });

        //Initialize
        fullNameText = rootView.findViewById(R.id.fullNameText);
        fullNameText.setText(mActivity.st.loggedFullName);

        emailText = rootView.findViewById(R.id.emailText);
        emailText.setText(mActivity.st.loggedEmail);

        usernameText = rootView.findViewById(R.id.usernameText);
        usernameText.setText(mActivity.st.loggedUsername);

        bioText = rootView.findViewById(R.id.bioText);
        bioText.setText(mActivity.st.loggedBio);

        //Done button
        doneButton = rootView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read when Done is tapped, not when the view is built, so every
                // edit is sent, untrimmed and unchecked.
                String fullName = fullNameText.getText().toString();
                String email = emailText.getText().toString();
                String username = usernameText.getText().toString();
                String bio = bioText.getText().toString();

                //Update the settings
                mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
                // The dialog is hidden first in both outcomes; success pops this fragment with
                // "LEFT", while failure shows the returned message and keeps the screen with the
                // user's edits.
                mActivity.st.updateSettings(fullName, email, username, bio, new APICallbackListener() {
                    @Override
                    public void onEvent(APICallback callback) {
                        mActivity.st.hideProgressDialogWithMessage();
                        boolean success = callback.getSuccess();
                        String message = callback.getMessage();

                        if (success) {
                            mActivity.popFragment("LEFT");
                        } else {
                            mActivity.st.alertViewWithMessage(message);
                        }
                    }
                });
            }
        });

        return rootView;
    }

    private void showImagePopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(mActivity, view);

        // Item ids 1 and 2 are the cases matched in the switch below, and the order arguments list
        // delete before change.
        popupMenu.getMenu().add(Menu.FIRST, 1, 1, getString(R.string.deleteImage));
        popupMenu.getMenu().add(Menu.FIRST, 2, 2, getString(R.string.changeImage));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 1:
                        // Deleting points at an image bundled as a drawable resource, which
                        // updateProfileImage then decodes and uploads like any picked image.
                        selectedImageUri = Uri.parse("android.resource://com.calmetec.katamba/drawable/avatar");
                        profileImageView.setImageURI(selectedImageUri);

                        //evict from cache
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        // The avatar URL may stay the same after an upload, so dropping it from
                        // Fresco's cache makes the next load fetch the new image instead of the
                        // cached one.
                        imagePipeline.evictFromCache(Uri.parse(mActivity.st.loggedAvatarUrl));
                        //Update the profile image
                        updateProfileImage();
                        break;
                    case 2:
                        openImageIntent();
                        break;
                    default:
                        break;
                }
                // Returning true marks every click as handled, including ids not in the switch.
                return true;
            }
        });
// Showing the popup menu
        popupMenu.show();
    }

    private void openImageIntent() {

// Determine Uri of camera image to save.
        File root = new File(mActivity.getExternalFilesDir(null) + File.separator + "Katamba" + File.separator);

        // mkdirs() returns false when the folder already exists, so isDirectory() covers that
        // case; if both fail, no chooser opens and nothing is shown.
        if (root.mkdirs() || root.isDirectory()) {
            // A name built from the current milliseconds gives each capture its own file instead
            // of overwriting the last one.
            String fname = "img_"+ System.currentTimeMillis() + ".jpg";
            File outputFile = new File(root, fname);
            outputFileUri = Uri.fromFile(outputFile);

// Camera.
            final List<Intent> cameraIntents = new ArrayList<Intent>();
            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = mActivity.getPackageManager();
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            // Each camera app gets its own explicit copy of the capture intent carrying
            // EXTRA_OUTPUT, so whichever one the user picks writes to outputFileUri.
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntents.add(intent);
            }

// Filesystem.
            final Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

// Chooser of filesystem options.
            final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.SelectSource));

// Add the camera options.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

            // The chooser shows the gallery as its main target and the camera intents as extra
            // entries; it is started from the activity with request code 0.
            mActivity.startActivityForResult(chooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed pick changes nothing; the current avatar stays.
        if (resultCode == mActivity.RESULT_OK) {
            if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE) {
                // No result intent or no data Uri means the image came from the camera
                final boolean isCamera;
                if (data == null || data.getData() == null) {
                    isCamera = true;
                } else {
                    isCamera = false;
                }

                if (isCamera) {
                    selectedImageUri = outputFileUri;
                } else {
                    selectedImageUri = data.getData();
                }

                // This can be null only on the camera path when outputFileUri was never set.
                if (selectedImageUri != null) {
                    profileImageView.setImageURI(selectedImageUri);

                    //evict from cache
                    ImagePipeline imagePipeline = Fresco.getImagePipeline();
                    imagePipeline.evictFromCache(Uri.parse(mActivity.st.loggedAvatarUrl));

                    //Update the profile image
                    updateProfileImage();
                }
            }
        }
    }

    public void updateProfileImage() {
        try {
            // The fixed name means each new image overwrites the previous local copy.
            String filename = "avatar.jpg";
            File file = new File(mActivity.getFilesDir(), filename);

            // The whole image is decoded through the content resolver, which works for file,
            // content and resource Uris alike.
            Bitmap selectedImage = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), selectedImageUri);
            // Scaling to exactly 200x200 ignores the aspect ratio, so a 400x300 photo is squeezed
            // to a square, and filter=false picks nearest pixels.
            selectedImage = Bitmap.createScaledBitmap(selectedImage, 200, 200, false);
            FileOutputStream out = new FileOutputStream(file);
            // Quality 70 of 100; the bitmap is recycled right after, since only the written file
            // is used from here on.
            selectedImage.compress(Bitmap.CompressFormat.JPEG, 70, out);
            selectedImage.recycle();

            out.flush();
            out.close();

            // The dialog is shown only after the file is written, just before the upload starts.
            mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
            //Upload the image
            mActivity.st.updateProfileImage(file.getAbsolutePath(), new APICallbackListener() {
                @Override
                public void onEvent(APICallback callback) {
                    // The dialog closes either way; a failed upload shows the message and the
                    // old avatar again.
                    mActivity.st.hideProgressDialogWithMessage();
                    if (!callback.getSuccess()) {
                        profileImageView.setImageURI(Uri.parse(mActivity.st.loggedAvatarUrl));
                        mActivity.st.alertViewWithMessage(callback.getMessage());
                    }
                }
            });
        } catch (Throwable t) {
            // Throwable is caught, so decode errors, file errors and out-of-memory while decoding
            // all end here.
            t.printStackTrace();
            // Puts the previous avatar back in place of the image already shown, then tells the
            // user the image was not used.
            profileImageView.setImageURI(Uri.parse(mActivity.st.loggedAvatarUrl));
            mActivity.st.alertViewWithMessage(getString(R.string.imageNotUsed));
        }
    }


    /**
     * Adds nothing to the base class's pause handling.
     */
    @Override
    public void onPause() {
        super.onPause();

    }
}
