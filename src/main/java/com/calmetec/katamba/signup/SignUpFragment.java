/*
 * Runs a sign-up form. Submitting sends the four typed fields to st.signup. On success it takes
 * authToken from the first entry of "users", saves it to preferences, uploads the chosen avatar
 * scaled to a 200x200 JPEG if one was picked, and then sets firstTimeInit and calls authorizeUser.
 * On failure it shows the server's message in an alert. The avatar comes from a chooser that
 * offers a gallery pick plus every camera app, and the choice reaches onActivityResult, which sets
 * selectedImageUri. The info menu item fetches help sections and lists their titles in a popup
 * that opens HelpSectionFragment.
 */
package com.calmetec.katamba.signup;

import android.app.Activity;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;
import com.calmetec.katamba.help.HelpSectionFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends BaseFragment{

    View rootView;
    MainActivity mActivity;

    EditText fullNameText;
    EditText emailText;
    EditText usernameText;
    EditText passwordText;

    /**
     * The file a camera app is told to write into; openImageIntent makes a new file name each time
     * it runs.
     */
    private Uri outputFileUri;
    static final int  YOUR_SELECT_PICTURE_REQUEST_CODE = 0;
    SimpleDraweeView imageView;

    /**
     * Null means nothing has been picked yet. The field lives on the fragment, so onCreateView
     * shows the pick again when the view is rebuilt.
     */
    Uri selectedImageUri = null;

    /**
     * Refilled each time info is tapped; the popup's item ids are indices into this array.
     */
    JSONArray helpSectionsArray = new JSONArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.signup_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returns = false;
        switch (item.getItemId()){
            case R.id.action_info:
                mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait),null);
                // The popup is shown only on success; on failure the dialog is hidden and nothing
                // else happens. If parsing fails, the popup lists the previous array's contents.
                mActivity.st.getHelp(new APICallbackListener() {
                    @Override
                    public void onEvent(APICallback callback) {
                        mActivity.st.hideProgressDialogWithMessage();
                        JSONObject object = callback.getObject();
                        boolean success = callback.getSuccess();
                        if (success){
                            try {
                                helpSectionsArray = object.getJSONArray("helpSections");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // findViewById gives null when the item has no view on screen, and
                            // showPopupMenu then does nothing.
                            View menuItemView = mActivity.findViewById(R.id.action_info); // SAME ID AS MENU ID
                            showPopupMenu(menuItemView);
                        }
                    }
                });
                returns = true;
                break;
            default:
                returns = super.onOptionsItemSelected(item);
                break;

        }
        return returns;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.signup_fragment_layout, container, false);
        // mActivity is assigned here rather than in onCreate, so the menu and click handlers rely
        // on the view having been created first.
        mActivity = (MainActivity) getActivity();
        mActivity.actionBar.setTitle(getString(R.string.signup_tab_title));

        fullNameText = (EditText) rootView.findViewById(R.id.fullNameText);
        emailText = (EditText) rootView.findViewById(R.id.emailText);
        usernameText = (EditText) rootView.findViewById(R.id.usernameText);
        passwordText = (EditText) rootView.findViewById(R.id.passwordText);

        Button signupButton = (Button) rootView.findViewById(R.id.button);
        signupButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The fields are sent as typed, with no trimming or checks in this code; any
                // rejection comes back as the callback's message and is shown in an alert.
                String fullName = fullNameText.getText().toString();
                String email = emailText.getText().toString();
                String username = usernameText.getText().toString();
                String password = passwordText.getText().toString();
                mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait),null);
                mActivity.st.signup(fullName, email, username, password, new APICallbackListener() {
                    @Override
                    public void onEvent(APICallback callback) {
                        JSONObject object = callback.getObject();
                        boolean success = callback.getSuccess();

                        String message = callback.getMessage();
                        if (success) {
                            try {
                                // Only the first element of "users" is read.
                                JSONObject userObject = object.getJSONArray("users").getJSONObject(0);
                                // The token is kept in memory on st and in preferences before the
                                // image upload starts.
                                mActivity.st.authToken = mActivity.st.jsonStringObjectNullToEmpty(userObject, "authToken");
                                PrefUtils.saveToPrefs(mActivity, "authToken", mActivity.st.authToken);
                                if (selectedImageUri != null) {
                                    try {
                                        String filename = "avatar.jpg";
                                        File file = new File(mActivity.getFilesDir(), filename);
                                        // createScaledBitmap forces exactly 200x200 regardless of
                                        // aspect ratio. The result is saved as a quality-70 JPEG
                                        // to avatar.jpg in the app's files directory, replacing
                                        // that file on each sign-up.
                                        Bitmap original = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), selectedImageUri);
                                        Bitmap bitmap = Bitmap.createScaledBitmap(original, 200, 200, false);
                                        FileOutputStream out = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                        bitmap.recycle();
                                        out.flush();
                                        out.close();
                                        // The callback ignores whether the upload succeeded, so
                                        // sign-up always finishes through authorizeUser.
                                        mActivity.st.updateProfileImage(file.getAbsolutePath(), new APICallbackListener() {
                                            @Override
                                            public void onEvent(APICallback callback) {
                                                mActivity.st.hideProgressDialogWithMessage();
                                                mActivity.firstTimeInit = true;
                                                mActivity.authorizeUser();
                                            }
                                        });
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        mActivity.st.hideProgressDialogWithMessage();
                                        mActivity.firstTimeInit = true;
                                        mActivity.authorizeUser();
                                    }
                                } else {
                                    mActivity.st.hideProgressDialogWithMessage();
                                    mActivity.firstTimeInit = true;
                                    mActivity.authorizeUser();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mActivity.st.hideProgressDialogWithMessage();
                            mActivity.st.alertViewWithMessage(message);
                        }
                    }
                });
            }
        });

        imageView = (SimpleDraweeView) rootView.findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedImageUri != null){
                    showImagePopupMenu(v);
                } else {
                    openImageIntent();
                }
            }
        });
        // The default avatar is a bundled drawable, loaded by its android.resource Uri.
        if (selectedImageUri != null){
            imageView.setImageURI(selectedImageUri);
        } else {
            String url = "android.resource://com.calmetec.katamba/drawable/avatar";
            imageView.setImageURI(Uri.parse(url));
        }
        return rootView;
    }

    private void showImagePopupMenu(View v) {
        PopupMenu popup = new PopupMenu(mActivity, v);
        // Ids 1 and 2 are the cases matched in the click listener below.
        popup.getMenu().add(Menu.FIRST, 1, 1,getString(R.string.deleteImage));
        popup.getMenu().add(Menu.FIRST, 2, 2,getString(R.string.changeImage));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case 1:
                        // Delete sets the bundled avatar's Uri rather than null, so later taps
                        // show this popup again and sign-up takes the upload branch with that
                        // image.
                        selectedImageUri = Uri.parse("android.resource://com.calmetec.katamba/drawable/avatar");
                        imageView.setImageURI(selectedImageUri);
                        break;
                    case 2:
                        openImageIntent();
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    private void showPopupMenu(View v) {
        if (v != null) {
            PopupMenu popup = new PopupMenu(mActivity, v);
            try {
                // Each item's id and order equal its array index i, so the click handler maps back
                // with getItemId: the third section gets id 2 and is read with getJSONObject(2). A
                // parse failure partway through keeps the items already added.
                for (int i = 0; i < helpSectionsArray.length(); i++) {
                    JSONObject object = helpSectionsArray.getJSONObject(i);
                    String title = mActivity.st.jsonStringObjectNullToEmpty(object, "title");
                    popup.getMenu().add(Menu.FIRST, i, i, title);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        JSONObject object = helpSectionsArray.getJSONObject(item.getItemId());
                        Bundle bundle = new Bundle();
                        // The whole section object goes to HelpSectionFragment as a JSON string
                        // under "object".
                        bundle.putString("object",object.toString());
                        HelpSectionFragment helpSectionFragment = new HelpSectionFragment();
                        helpSectionFragment.setArguments(bundle);
                        mActivity.pushFragment(mActivity.mCurrentStack, helpSectionFragment, true, "RIGHT");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            popup.show();
        }
    }

    private void openImageIntent() {
        // A "Katamba" folder under the app's external files directory; if it can be neither made
        // nor found, no picker is launched.
        final File root = new File(mActivity.getExternalFilesDir(null) + File.separator + "Katamba" + File.separator);
        if (root.mkdirs() || root.isDirectory()) {
            // A timestamped name such as img_ followed by the current milliseconds gives a fresh
            // file on each launch.
            final String fname = "img_" + System.currentTimeMillis() + ".jpg";
            final File outputFile = new File(root, fname);
            outputFileUri = Uri.fromFile(outputFile);
            final List<Intent> cameraIntents = new ArrayList<Intent>();
            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = mActivity.getPackageManager();
            // One explicit intent is built for each camera activity found, and each one carries
            // EXTRA_OUTPUT so the photo is written to outputFileUri.
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntents.add(intent);
            }
            final Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            // The chooser shows the gallery pick as its main target, with the camera intents added
            // as extra initial choices.
            final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.SelectSource));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
            // Launched through the activity, with YOUR_SELECT_PICTURE_REQUEST_CODE to match in
            // onActivityResult.
            mActivity.startActivityForResult(chooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnImageIntent) {
        // Cancelled or failed results are ignored, so the previous selection stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE) {
                // A camera that was given outputFileUri commonly returns no intent at all.
                if (returnImageIntent != null || outputFileUri != null) {
                    // No intent or no data Uri means the picture was taken with the camera into
                    // outputFileUri
                    final boolean isCamera;
                    if (returnImageIntent == null || returnImageIntent.getData() == null) {
                        isCamera = true;
                    } else {
                        isCamera = false;
                    }
                    if (isCamera) {
                        // Takes the camera path; a gallery pick instead yields the content Uri
                        // carried in the result intent.
                        selectedImageUri = outputFileUri;
                    } else {
                        selectedImageUri = returnImageIntent.getData();
                    }
                    if (selectedImageUri != null) {
                        imageView.setImageURI(selectedImageUri);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // rootView supplies the window token, so the keyboard is hidden for whichever field had
        // focus.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }
}
