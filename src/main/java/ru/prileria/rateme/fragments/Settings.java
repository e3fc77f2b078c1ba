/*
 * Settings screen for the signed-in user, whose id is read from Storage under "UID". Tapping the
 * avatar or its label calls changePhoto, which requests storage permissions and opens an image
 * picker. The picked image comes back in onActivityResult. There it is decoded, scaled to a full
 * size and a thumbnail, JPEG-encoded and uploaded to the avatars and thumbs storage folders. A
 * blocking progress dialog stays up until both uploads complete. Other controls store the
 * notification flag locally, write name or location to the user's database node through dialogs,
 * or sign out and restart at AuthActivity.
 */
package ru.prileria.rateme.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.UploadTask;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.single.BasePermissionListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ru.prileria.rateme.App;
import ru.prileria.rateme.AuthActivity;
import ru.prileria.rateme.R;
import ru.prileria.rateme.util.Storage;

public class Settings extends Fragment {

    /**
     * Kept so onActivityResult, which has no inflater parameter, can inflate a layout.
     */
    private LayoutInflater inflater;

    /**
     * Request code that links the picker started in changePhoto to the check in onActivityResult.
     */
    private final int PICK_IMAGE = 1;

    private CircleImageView settingsAvatar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        settingsAvatar = view.findViewById(R.id.settings_profile_photo);

        TextView profileText = view.findViewById(R.id.settings_profile_text);

        settingsAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changePhoto();
            }
        });

        profileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changePhoto();
            }
        });

        Switch notifications = view.findViewById(R.id.notifications);

        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    // The switch state is saved under "enable_notification" on every toggle.
                    Storage.addBoolean("enable_notification", true);

                } else {

                    Storage.addBoolean("enable_notification", false);
                }
            }
        });

        // Loads the current thumbnail on open. With no failure listener, the avatar keeps its
        // layout image when no thumbnail exists.
        App.thumbsStorage.child(Storage.getString("UID", "") + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {

                Glide.with(App.context)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(settingsAvatar);
            }
        });

        view.findViewById(R.id.my_user_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View dialog = inflater.inflate(R.layout.my_username_dialog, null);

                final EditText name = dialog.findViewById(R.id.name);
                final EditText surname = dialog.findViewById(R.id.surname);

                TextView ok = dialog.findViewById(R.id.ok);
                TextView cancel = dialog.findViewById(R.id.cancel);

                // Not cancelable, so only ok or cancel close it, and both re-hide the navigation.
                final AlertDialog alertDialog = new AlertDialog
                        .Builder(App.activity)
                        .setView(dialog)
                        .setCancelable(false)
                        .show();

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Stores the two fields joined by one space, exactly as typed, e.g. "Ivan"
                        // and "Petrov" give "Ivan Petrov".
                        App.usersReference.child(Storage.getString("UID", "")).child("name").setValue(name.getText() + " " + surname.getText());

                        App.hideNavigation(App.window);

                        alertDialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        App.hideNavigation(App.window);

                        alertDialog.dismiss();
                    }
                });
            }
        });

        view.findViewById(R.id.my_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View dialog = inflater.inflate(R.layout.my_location_dialog, null);

                final EditText country = dialog.findViewById(R.id.country);
                final EditText city = dialog.findViewById(R.id.city);

                TextView ok = dialog.findViewById(R.id.ok);
                TextView cancel = dialog.findViewById(R.id.cancel);

                final AlertDialog alertDialog = new AlertDialog
                        .Builder(App.activity)
                        .setView(dialog)
                        .setCancelable(false)
                        .show();

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Country and city are two separate writes to sibling children of the
                        // user's node.
                        App.usersReference.child(Storage.getString("UID", "")).child("country").setValue(String.valueOf(country.getText()));
                        App.usersReference.child(Storage.getString("UID", "")).child("city").setValue(String.valueOf(city.getText()));

                        App.hideNavigation(App.window);

                        alertDialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        App.hideNavigation(App.window);

                        alertDialog.dismiss();
                    }
                });
            }
        });

        view.findViewById(R.id.change_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseAuth
                        .getInstance()
                        .signOut();

                // Removes the stored id that every storage path and database write in this class
                // is built from.
                Storage.clear("UID");

                // NEW_TASK with CLEAR_TASK leaves AuthActivity as the only activity in the task,
                // so Back cannot return here after sign-out.
                startActivity(new Intent(App.context, AuthActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or any other request code is ignored, and no dialog is shown.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {

            final ProgressDialog progressDialog = new ProgressDialog(App.activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.upload_photo));
            // Shown before decoding, so every exit path below dismisses it: the null bitmap, the
            // IOException, and the completion listener.
            progressDialog.show();

            try {

                Uri contentUri = data.getData();
                InputStream inputStream = App.activity.getContentResolver().openInputStream(contentUri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // The stream is only needed for decoding and is closed immediately after.
                inputStream.close();

                // A file that is not an image decodes to null: nothing is uploaded.
                if (bitmap == null) {

                    progressDialog.dismiss();
                    return;
                }

                Bitmap scaledImage;
                Bitmap scaledThumb;

                // Scale so the longer side becomes 640 (full image) and 180 (thumbnail)
                if (bitmap.getWidth() > bitmap.getHeight()) {

                    // Landscape: the width becomes 640 and the height keeps the ratio. For
                    // example, 1280x960 gives 640x480. Smaller images are enlarged the same way,
                    // so 320x240 also gives 640x480. The int cast truncates.
                    scaledImage = Bitmap.createScaledBitmap(bitmap, 640, (int) (bitmap.getHeight() * (640.0F / bitmap.getWidth())), false);
                } else if (bitmap.getWidth() < bitmap.getHeight()) {

                    // Portrait: the height becomes 640. For example, 960x1280 gives 480x640.
                    scaledImage = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * (640.0F / bitmap.getHeight())), 640, false);
                } else {

                    scaledImage = Bitmap.createScaledBitmap(bitmap, 640, 640, false);
                }

                if (bitmap.getWidth() > bitmap.getHeight()) {

                    // Same rule as the full image with 180 as the longer side. For example,
                    // 1280x960 gives 180x135, and 960x1280 gives 135x180.
                    scaledThumb = Bitmap.createScaledBitmap(bitmap, 180, (int) (bitmap.getHeight() * (180.0F / bitmap.getWidth())), false);
                } else if (bitmap.getWidth() < bitmap.getHeight()) {

                    scaledThumb = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * (180.0F / bitmap.getHeight())), 180, false);
                } else {

                    scaledThumb = Bitmap.createScaledBitmap(bitmap, 180, 180, false);
                }

                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();

                // Both versions are encoded as JPEG at quality 100 into memory before upload.
                scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);
                scaledThumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbStream);

                final byte[] imageBytes = imageStream.toByteArray();
                final byte[] thumbBytes = thumbStream.toByteArray();

                // A fresh inflation of the profile layout whose main_photo view receives the new
                // full image. The view has no parent here.
                final ImageView imageView = inflater.inflate(R.layout.fragment_profile, null).findViewById(R.id.main_photo);

                // Stores the full image as avatars/<UID>.jpg. After a successful upload its
                // download URL is fetched and loaded into that view, or the default image is set
                // if fetching the URL fails.
                Task<UploadTask.TaskSnapshot> imageUpload = App.avatarsStorage.child(Storage.getString("UID", "") + ".jpg").putBytes(imageBytes).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        App.avatarsStorage.child(Storage.getString("UID", "") + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {

                                Glide.with(App.context)
                                        .load(uri)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(imageView);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                imageView.setImageResource(R.mipmap.default_user);
                            }
                        });
                    }
                });

                // Stores the thumbnail as thumbs/<UID>.jpg. After a successful upload the settings
                // avatar is refreshed from its URL, which is the same path loaded when the screen
                // opens.
                Task<UploadTask.TaskSnapshot> thumbUpload = App.thumbsStorage.child(Storage.getString("UID", "") + ".jpg").putBytes(thumbBytes).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        App.thumbsStorage.child(Storage.getString("UID", "") + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {

                                Glide.with(App.context)
                                        .load(uri)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(settingsAvatar);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                settingsAvatar.setImageResource(R.mipmap.default_user);
                            }
                        });
                    }
                });

                // The progress dialog stays up until both uploads have finished, stored or not.
                Tasks.whenAllComplete(imageUpload, thumbUpload).addOnCompleteListener(new OnCompleteListener<List<Task<?>>>() {
                    @Override
                    public void onComplete(@NonNull Task<List<Task<?>>> task) {

                        // Checked so a second dismiss is not attempted if the dialog is already
                        // gone.
                        if (progressDialog.isShowing()) {

                            progressDialog.dismiss();
                        }
                    }
                });

            } catch (IOException e) {

                // A failure to open the picked content ends the operation with nothing uploaded.
                e.printStackTrace();
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Runs two Dexter checks, one for reading and one for writing external storage, each with an
     * empty listener. The picker is then started right after the checks, whatever they result in.
     */
    private void changePhoto() {

        Dexter
                .withActivity(App.activity)
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new BasePermissionListener() {
                })
                .check();

        Dexter
                .withActivity(App.activity)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new BasePermissionListener() {
                })
                .check();

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The picked image comes back through onActivityResult with PICK_IMAGE as the request
        // code.
        startActivityForResult(intent, PICK_IMAGE);
    }
}
