/*
 * Collects a user's profile (photo, name, age, gender, about text and location) and sends it over
 * the socket as a "signup_" event. onCreate wires the views, and when the activity is started with
 * the "action" extra set to "edit" it also fills the fields from stored preferences. If
 * "with_upload" is set as well, it downloads the stored first photo and uploads it again. Photos
 * picked from the bottom sheet are copied into app storage and uploaded by upload_image, and each
 * returned URL is put at the front of url_file_uploaded, a comma-separated list whose first entry
 * is the photo on display. Location checking chains the settings dialog (request code 100), the
 * permission request (101) and get_gps. ProfileSignupResponse handles the server's reply, and
 * getInstance exposes the most recently created activity.
 */
package com.xd.chat.ui.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.XD;
import com.xd.chat.socket.IOSocket;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ProfileEdit extends AppCompatActivity
{
    private XD xd;
    private EditText edittext_name,edittext_age,edittext_about;
    private RadioGroup radio;
    private CheckBox accept_rules;
    private ImageView IMG_back;
    private Button btn_save;
    private File profile_file;
    private TextView TXT_username;
    private CircleImageView profile,edit;
    /**
     * Comma-separated photo URLs ending in a comma, for example "u2,u1,", with the displayed photo
     * first. It starts from the "my_profile" preference, is changed by upload and delete, and is
     * sent as the "file" field on save.
     */
    public String url_file_uploaded=null;
    private TextView TXT_verify_location;
    /**
     * Set in onCreate to the newest created activity; nothing in this class clears it.
     */
    private static ProfileEdit instance;

    public static ProfileEdit getInstance()
    {
        return instance;
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so full screen is restored after returning from pickers, dialogs
        // or other apps; it depends on MainActivity.getInstance() returning a live activity.
        MainActivity.getInstance().set_full_screen(getWindow());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        // Assigned first, so any code that reaches ProfileSignupResponse through getInstance finds
        // this activity.
        instance=this;

        xd =new XD(ProfileEdit.this);
        xd.Setup_Language_Data(new JSONObject());
        xd.recursiveLoopChildren(findViewById(R.id.parent));
        // Loaded before the listeners below use it; with nothing stored, the list starts as an
        // empty string.
        url_file_uploaded=xd.pref.getString("my_profile","");
        profile=findViewById(R.id.profile);
        profile.setOnClickListener((v)->{
            xd.ShowProfileSlider(url_file_uploaded,new JSONObject());
        });
        accept_rules=findViewById(R.id.accept_rules);
        // The flag-taking fromHtml exists only from API 24, so older devices use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            accept_rules.setText(Html.fromHtml("Accept <a href='"+getString(R.string.privacy_url)+"'>Privacy Policy</a>", Html.FROM_HTML_MODE_COMPACT)); // for 24 api and more
        }
        else
        {
            accept_rules.setText(Html.fromHtml("Accept <a href='"+getString(R.string.privacy_url)+"'>Privacy Policy</a>")); // or for older api
        }

        // Without a LinkMovementMethod, the anchor in the checkbox label would show as text but
        // would not open when tapped.
        accept_rules.setMovementMethod(LinkMovementMethod.getInstance());
        edit=findViewById(R.id.edit);
        edittext_name=findViewById(R.id.edittext_name);
        TXT_username=findViewById(R.id.TXT_username);
        edittext_age=findViewById(R.id.edittext_age);
        edittext_about=findViewById(R.id.edittext_about);
        IMG_back=findViewById(R.id.IMG_back);
        IMG_back.setOnClickListener(v -> finish());
        radio=findViewById(R.id.radio);
        btn_save=findViewById(R.id.btn_save);
        TXT_verify_location=findViewById(R.id.TXT_verify_location);
        TXT_verify_location.setOnClickListener(v->{
            LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            // Check if the GPS setting is currently enabled on the device.
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // If GPS is already on, the location is read directly; otherwise req_gps asks for the
            // settings change, and its answer reaches onActivityResult with code 100.
            if(isGPSEnabled)
            {
                get_gps();
            }
            else
            {
                req_gps();
            }
        });
        edit.setOnClickListener((v)->{
            DialogEditProfile();
        });
        btn_save.setOnClickListener((v)->{
            // Gender is checked before the privacy checkbox, and each failure marks the field and
            // returns before the button is disabled, so the user can correct it and tap again.
            if(!((RadioButton) findViewById(R.id.female)).isChecked() && !((RadioButton) findViewById(R.id.male)).isChecked())
            {
                ((RadioButton) findViewById(R.id.female)).setError(xd.TR("select your gender"));
                return;
            }
            else if(!accept_rules.isChecked())
            {
                accept_rules.setError(xd.TR("Accept privacy policy"));
                return;
            }

            // The button is disabled to stop duplicate submissions; only a non-success reply in
            // ProfileSignupResponse enables it again.
            btn_save.setText(xd.TR("Loading"));
            btn_save.setEnabled(false);
            try
            {
                // Preference defaults fill gaps: lang "en", signin_type "guest", location "0" when
                // it was never verified, and the literal string "null" for token_fcm.
                JSONObject object=new JSONObject();

                object.put("username",xd.get_username());
                object.put("android_id",xd.get_android_id());
                object.put("mobile_model",xd.get_mobile_model());
                object.put("auth_id",xd.pref.getString("auth_id",""));
                object.put("auth_token",xd.pref.getString("auth_token",""));
                object.put("lang",xd.pref.getString("lang","en"));
                object.put("package_name",xd.get_package());
                object.put("file",url_file_uploaded);
                object.put("name",edittext_name.getText().toString());
                object.put("signin_type",xd.pref.getString("signin_type","guest"));
                object.put("gender",get_gender(radio));
                object.put("age",edittext_age.getText().toString());
                object.put("location",xd.pref.getString("my_location","0"));
                object.put("about",edittext_about.getText().toString());
                object.put("token_fcm",xd.pref.getString("token_fcm","null"));
                // The emit returns nothing; the server's answer is handled separately by
                // ProfileSignupResponse.
                IOSocket.getInstance().getIoSocket().emit("signup_", object);
            }
            catch (Exception e)
            {
            }
        });
        // Outside edit mode the form stays blank and the rest of onCreate is skipped.
        if(getIntent()==null || getIntent().getExtras()==null || !getIntent().getExtras().getString("action","").equals("edit"))
        {
            return;
        }
        // Only the first entry of the comma list is displayed, center-cropped to 200x200.
        Picasso.get().load(xd.pref.getString("my_profile","").split(",")[0]).centerCrop().resize(200,200).into(profile);
        edittext_name.setText(xd.pref.getString("my_name",""));
        TXT_username.setText(xd.get_username());
        edittext_age.setText(xd.pref.getString("my_age",""));
        // Lower-casing with Locale.ROOT lets "Male" or "MALE" match; any other stored value leaves
        // both radio buttons unchecked.
        if(xd.pref.getString("my_gender","").toLowerCase(Locale.ROOT).equals("male"))
        {
            radio.check(R.id.male);
        }
        else if(xd.pref.getString("my_gender","").toLowerCase(Locale.ROOT).equals("female"))
        {
            radio.check(R.id.female);
        }
        edittext_about.setText(xd.pref.getString("my_about",""));

        // Any non-empty stored location counts as verified, because get_gps stores one only after
        // a fix.
        if(!xd.pref.getString("my_location","").equals(""))
        {
            TXT_verify_location.setBackgroundResource(R.drawable.round_success_);
            TXT_verify_location.setText("✔ verified");
        }
        // The first stored photo is downloaded to temp.jpg in the files directory and then
        // uploaded again, which puts a fresh URL at the front of the list; download errors are
        // ignored.
        if(getIntent().getExtras().getBoolean("with_upload",false))
        {
            AndroidNetworking.download(xd.pref.getString("my_profile","").split(",")[0] ,getFilesDir().toString(),"temp.jpg").build().startDownload(new DownloadListener() {
                @Override
                public void onDownloadComplete() {
                    Log.e("---->","ok");
                    // profile_file has to be set before upload_image, because upload_image reads
                    // the field and not a parameter.
                    profile_file=new File(getFilesDir().toString()+"/"+"temp.jpg");
                    upload_image();
                }

                @Override
                public void onError(ANError anError) {

                }
            });
        }
    }

    /**
     * Returns the resource entry name of the checked button's id, so the ids male and female give
     * "male" and "female". A button must be checked first, and the save handler makes sure of that
     * before calling.
     */
    private String get_gender(RadioGroup radioGroup)
    {
        RadioButton radioButton=findViewById(radioGroup.getCheckedRadioButtonId());
        return radioButton.getResources().getResourceEntryName(radioButton.getId());
    }

    /**
     * Registered as a field initializer so registration happens while the activity is being
     * created, as the Activity Result API requires. Only a RESULT_OK result is passed on.
     */
    ActivityResultLauncher<Intent> ProfileActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // There are no request codes
                    Intent data = result.getData();
                    onSelectFromGalleryResult(data);
                }
            });

    /**
     * Decodes the picked image for an immediate preview, copies it to img_profile.jpg (overwriting
     * the previous copy) and uploads it. If data is null or the copy throws, the exception is
     * caught, the loading view is dismissed and nothing is uploaded.
     */
    private void onSelectFromGalleryResult(Intent data)
    {
        xd.show_loading(true);
        Bitmap bm=null;
        if (data != null)
        {
            try
            {
                bm = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // bm stays null when decoding failed, and setting a null bitmap clears the preview.
        profile.setImageBitmap(bm);
        try
        {
        File send_data_file = new File(getFilesDir(), "img_profile.jpg");

        try (InputStream inputStream = getContentResolver().openInputStream(data.getData()))
        {
            copyInputStreamToFile(inputStream, send_data_file);
        }

        profile_file=send_data_file;
        }
        catch (Exception e)
        {
            // nothing new to upload
            xd.dismiss_loading();
            return;
        }
        upload_image();
        return;
    }

    /**
     * Posts profile_file as the multipart part "file" to the upload_api URL. The response decides
     * whether the returned URL joins url_file_uploaded. Both callbacks dismiss the loading view.
     */
    private void upload_image()
    {
        AndroidNetworking.upload(getString(R.string.upload_api))
                .addMultipartFile("file",profile_file)
                .setPriority(Priority.HIGH)
                .build()
                .setUploadProgressListener((bytesUploaded, totalBytes)->{

                })
                .getAsJSONObject(new JSONObjectRequestListener()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        xd.dismiss_loading();
                        try
                        {
                            // The reply must report "success" and its body must be an https URL;
                            // anything else is shown to the user as a toast.
                            if(response.getString("result").equals("success") && response.getString("body").startsWith("https://"))
                            {
                                // New URL first, then the old list, unless the old list holds the
                                // default placeholder, in which case the list starts over.
                                // Example: old "u1," with body "u2" gives "u2,u1,"; old
                                // "default_profile_url," gives "u2,".
                                url_file_uploaded=response.getString("body")+","+(url_file_uploaded.contains("default_profile") ? "" : url_file_uploaded);
                                Log.e("------->",url_file_uploaded);
                                // Removes the URL stored under the "temp_profile" preference from
                                // the list.
                                url_file_uploaded=url_file_uploaded.replace(xd.pref.getString("temp_profile","")+"","");
                                // The list is written to the "my_profile" preference through
                                // xd.editor; this method does not call apply() or commit().
                                xd.editor.putString("my_profile",url_file_uploaded);
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(),response.getString("body"),Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e)
                        {
                            // A missing "result" or "body" key lands here and shows a generic
                            // upload error.
                            Toast.makeText(getApplicationContext(),xd.TR("error upload photo"),Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError)
                    {
                        // Network or HTTP failures show the error body through xd.err_msg.
                        xd.err_msg(anError.getErrorBody());
                        xd.dismiss_loading();
                    }
                });
    }
    /**
     * Copies the stream in 8192-byte chunks until read returns -1. Opening with append false
     * empties any existing file first. Only the output stream is closed here; the caller's
     * try-with-resources closes the input.
     */
    private void copyInputStreamToFile(InputStream inputStream, File file) throws IOException {

        // append = false
        try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
            int read;
            byte[] bytes = new byte[8192];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        }


    }
    /**
     * Copies the file at the URI's path into outputPath under the same name, deletes the source
     * and returns the display name. Any exception is swallowed, and the toast and return still
     * run.
     */
    private String moveFile(Uri file_uri_, String outputPath) {
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;

        File file_=new File(file_uri_.getPath());

        File outputDir = new File(outputPath);
        try{
            File outputFile = new File(outputDir, file_.getName());
            try {
                outputChannel = new FileOutputStream(outputFile).getChannel();
                inputChannel = new FileInputStream(file_).getChannel();
                // A single transferTo call starting at offset 0 for the input's full size.
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                inputChannel.close();
                // The source is deleted only if the transfer finished without throwing.
                file_.delete();
            } finally {
                if (inputChannel != null) inputChannel.close();
                if (outputChannel != null) outputChannel.close();
            }
        }
        catch (Exception e){

        }

        Toast.makeText(getApplicationContext(),getFileName(file_uri_),Toast.LENGTH_SHORT).show();

        return getFileName(file_uri_);
    }
    /**
     * For content URIs it asks the resolver for the display name. Otherwise, or when none is
     * found, it uses the path after the last slash: "/a/b/pic.jpg" gives "pic.jpg", and a path
     * with no slash is returned whole.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = queryName(getContentResolver(), uri);
                }
            } finally {
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Opens its own cursor and reads the DISPLAY_NAME column of the first row.
     */
    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }
    /**
     * The reply is handled on the UI thread through runOnUiThread, so this method can be called
     * from any thread.
     */
    public void ProfileSignupResponse(JSONObject object)
    {
        runOnUiThread(()->{
            try
            {
                if(object.getString("result").equals("success"))
                {
                    // On success the "login" flag is applied at once. The dialog cannot be
                    // cancelled, so only its confirm button leaves, by opening MainActivity and
                    // finishing this screen.
                    xd.editor.putBoolean("login",true).apply();
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ProfileEdit.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(xd.TR("success"))
                            .setContentText(xd.TR("sign in successfully"))
                            .setConfirmText(xd.TR("submit"))
                            .setConfirmClickListener(sDialog -> {
                                sDialog.dismissWithAnimation();
                                startActivity(new Intent(ProfileEdit.this, MainActivity.class));
                                finish();
                            });
                    sweetAlertDialog.setCancelable(false);
                    xd.SweetAlertDialogSetFont(sweetAlertDialog,ProfileEdit.this).show();
                }
                else
                {
                    // On failure the button is enabled again with its submit label, so the user
                    // can retry after reading the server's message.
                    btn_save.setEnabled(true);
                    btn_save.setText(xd.TR("submit"));
                    xd.err_msg(object.getString("body"));
                }
            }
            catch (Exception e)
            {
            }
        });
    }
    /**
     * Checks whether high-accuracy location settings are satisfied. If they can be fixed, the
     * system dialog is shown with request code 100 and its outcome arrives in onActivityResult. If
     * settings are already satisfied, or can't be changed, nothing more happens here.
     */
    private void req_gps()
    {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(getApplicationContext())
                .checkLocationSettings(builder.build());
        result.addOnCompleteListener(task ->
        {
            try
            {
                // getResult throws ApiException when the settings are not met, and that is the
                // only path to the dialog below.
                LocationSettingsResponse response = task.getResult(ApiException.class);
            }
            catch (ApiException exception)
            {
                switch (exception.getStatusCode())
                {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the
                        // user a dialog
                        try
                        {
                            // Cast to a resolvable exception
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult()
                            resolvable.startResolutionForResult(
                                    ProfileEdit.this,
                                    100);
                        }
                        catch (IntentSender.SendIntentException e)
                        {
                            // Ignore the error
                        }
                        catch (ClassCastException e)
                        {
                            // Ignore, should be an impossible error
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 101 comes from requestPermission. When permission is granted, get_gps runs after a
        // 2000 ms delay; a denial stores an "is_never_ask_" flag for the permission.
        if(requestCode==101)
        {
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                new Handler().postDelayed(()->{
                    get_gps();
                },2000);
            }
            else
            {
                xd.editor.putBoolean("is_never_ask_"+Manifest.permission.ACCESS_FINE_LOCATION,true).apply();
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 is the settings dialog from req_gps. After acceptance, location is read once
        // permission is held; otherwise permission is requested with 101, which continues in
        // onRequestPermissionsResult.
        if (requestCode == 100)
        {
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    // All required changes were successfully made
                    Log.e("----->", "onActivityResult: GPS Enabled by user");
                    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        new Handler().postDelayed(()->{
                            get_gps();
                        },2000);
                    }
                    else
                    {
                        requestPermission(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},101);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // The user was asked to change settings, but chose not to
                    Log.e("----->", "onActivityResult: User rejected GPS request");
                    break;
                default:
                    break;
            }
        }

    }
    /**
     * Both branches make the same call, so the API level does not change what happens.
     */
    private void requestPermission(String[] permission,int code)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
        {
            ActivityCompat.requestPermissions(ProfileEdit.this, permission, code);
        }
        else
        {
            ActivityCompat.requestPermissions(ProfileEdit.this, permission, code);
        }
    }
    /**
     * The lint warning is suppressed because the method checks permission first. Without it, the
     * method requests permission and returns, and the grant callback calls get_gps again.
     */
    @SuppressLint("MissingPermission")
    private void get_gps()
    {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermission(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},101);
            return;
        }
        // getLastLocation can complete with null when no location is cached; in that case the
        // label and the stored value stay unchanged.
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                try
                {
                    Location location = task.getResult();
                    if (location != null)
                    {
                        long time = location.getElapsedRealtimeNanos();
                        TXT_verify_location.setBackgroundResource(R.drawable.round_success_);
                        TXT_verify_location.setText("✔ verified");
                        // Stored as "lat,lng", for example "35.7,51.4", and applied at once; save
                        // later sends this string as the "location" field.
                        xd.editor.putString("my_location",location.getLatitude() +"," +location.getLongitude()).apply();
                        // The geocoded address is only logged.
                        Log.e("=====>",getAddress(location.getLatitude(),location.getLongitude()));
                        Log.e("*****>",location.getLatitude() +"," +location.getLongitude());
                    }

                }
                catch (Exception e)
                {
                }
            }
        });

    }
    /**
     * Returns the locality and country of the first match joined by a newline. It returns an empty
     * string when there is no match or on IOException, and a null locality is appended as the text
     * "null".
     */
    private String getAddress(double lat, double lng) {
        StringBuilder result = new StringBuilder();
        try {

            Geocoder geocoder = new Geocoder(ProfileEdit.this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses.size() > 0 ) {
                Address address = addresses.get(0);
                result.append(address.getLocality()).append("\n");
                result.append(address.getCountryName());
            }
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
        return result.toString();
    }
    /**
     * Shows a bottom sheet with two actions: pick a new image, which goes through the result
     * launcher, or remove the current first photo. Both close the sheet first, and changes stay
     * local until save sends the list.
     */
    public void DialogEditProfile()
    {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog( this,R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.dialog_profile_picture_edit);
        xd.recursiveLoopChildren(bottomSheetDialog.findViewById(R.id.parent));
        bottomSheetDialog.setCancelable(true);
        ImageView btn_new_photo=bottomSheetDialog.findViewById(R.id.add_photo);
        ImageView btn_delete_photo=bottomSheetDialog.findViewById(R.id.delete_photo);
        btn_new_photo.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            Intent intent =new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            ProfileActivityResultLauncher.launch(intent);
        });
        btn_delete_photo.setOnClickListener(v ->
        {
            bottomSheetDialog.dismiss();
            // An empty list falls back to the default placeholder, followed by a comma to keep the
            // list format.
            if(url_file_uploaded.isEmpty())
            {
                url_file_uploaded=getString(R.string.default_profile)+",";
            }
            else
            {
                // Removes the first entry together with its comma: "u1,u2," becomes "u2,". Every
                // occurrence of "u1," is removed, and if the list ends up empty the placeholder is
                // used again.
                url_file_uploaded=url_file_uploaded.replace(url_file_uploaded.split(",")[0]+",","");
                if(url_file_uploaded.isEmpty())
                {
                    url_file_uploaded=getString(R.string.default_profile)+",";
                }
            }
            // The preview shows the new first entry, which is the placeholder when nothing is
            // left.
            Picasso.get().load(url_file_uploaded.split(",")[0]).centerCrop().resize(200,200).into(profile);

        });
        bottomSheetDialog.show();
    }
}
