/*
 * Collects app-wide helpers around one Context: a private SharedPreferences store named MyPref
 * that holds the language table, the chosen language, cached user lists and plan prices;
 * SweetAlert and bottom-sheet dialogs; socket events sent through the IOSocket singleton; and an
 * in-app purchase flow. Every user-facing string passes through TR, which reads lang_content, so
 * Setup_Language_Data has to run before dialogs are built or they show raw keys. The friend action
 * methods read an empty JSONObject as the user's own request (ask, then emit) and a non-empty one
 * as the server's reply (toast or finish). Purchases run go_to_pay, querySkuDetails,
 * initiatePurchase, purchaseListener, consumePurchase, handlePurchase. Many methods cast context
 * to Activity, so an instance must be built from an Activity.
 */
package com.xd.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.squareup.picasso.Picasso;
import com.xd.chat.adapter.SliderAdapter;
import com.xd.chat.model.SliderItemModel;
import com.xd.chat.socket.IOSocket;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own progress dialog and billing client. PACKAGE_NAME and VERSION_CODE
 * are static, so every instance built overwrites them with values read from its own context.
 */
public class XD {
    /**
     * Used for preferences, dialogs and intents. Casts of it to Activity in finish, runOnUiThread
     * and launchBillingFlow need it to be an Activity.
     */
    Context context;
    /**
     * Every read in this class goes through this store. Values from it are parsed again on each
     * call rather than cached, except the language table.
     */
    public SharedPreferences pref;
    /**
     * One editor from the constructor serves every write. Each write ends with apply, so later
     * reads on pref see the new value at once while the disk write happens in the background.
     */
    public SharedPreferences.Editor editor;
    /**
     * Maps each text key to an object of language code to translation, for example key yes holding
     * en and other codes. It stays empty until Setup_Language_Data loads it, and while empty TR
     * hands every key back unchanged.
     */
    public JSONObject lang_content = new JSONObject();
    Random random = new Random();
    /**
     * Reused across show_loading calls so that dismiss_loading closes the same dialog that was
     * shown. The message helpers build their own local dialogs instead and never touch this one.
     */
    private SweetAlertDialog sweetAlertDialog;

    /**
     * Set from the context in the constructor and sent as package_name with every socket payload.
     */
    public static String PACKAGE_NAME;
    /**
     * Sent as the version parameter in the free-licence link.
     */
    public static int VERSION_CODE;

    /**
     * Drops the last n characters, for example ("abcdef", 2) gives "abcd". An n larger than the
     * length throws StringIndexOutOfBoundsException.
     */
    public static String removeLastChars(String s, int n) {
        return s.substring(0, s.length() - n);
    }

    /**
     * Keeps the first half and rounds down for odd lengths: a 32-character MD5 hex gives 16
     * characters, and "abcde" gives "ab".
     */
    public static String get_part1_as2(String input) {
        return input.substring(0, input.length() / 2);
    }

    public XD(Context context) {
        sweetAlertDialog = null;
        this.context = context;
        pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();
        try {
            // If the package lookup fails, the exception is printed and VERSION_CODE keeps
            // whatever value it held before, which is 0 for the first instance.
            VERSION_CODE = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PACKAGE_NAME = this.context.getPackageName();
    }

    /**
     * Hex-encodes the MD5 digest of the UTF-8 bytes, two lowercase digits per byte, so a
     * successful result is 32 characters. Null is returned only if MD5 or UTF-8 is unavailable on
     * the device.
     */
    public String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            final byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                int one_byte = 0xFF & messageDigest[i];
                // OR-ing with 0x100 forces three hex digits so that substring(1, 3) keeps a
                // leading zero. Byte 0x0a becomes "10a", and the substring gives "0a".
                hexString.append(Integer.toHexString(0x100 | one_byte).substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException ignored) {
        }
        return null;
    }

    /**
     * A stored my_username is used when it is non-empty. Otherwise a name is derived from the
     * device on every call and is not saved here, so it stays stable only while the model and
     * ANDROID_ID stay the same.
     */
    public String get_username() {
        if (pref.getString("my_username", "").isEmpty()) {
            return create_random_username();
        } else {
            return pref.getString("my_username", "");
        }
    }

    public String create_random_username() {
        // Hashes "model:androidId" and keeps the first 16 of the 32 hex characters. The same
        // device therefore gets the same name on every call.
        return get_part1_as2(md5(get_mobile_model() + ":" + get_android_id()));
    }

    /**
     * Falls back to the literal "null", so the text hashed for the username never contains a null
     * reference.
     */
    public String get_mobile_model() {
        String mobile_model = null;
        try {
            mobile_model = Build.MODEL;
            if (mobile_model == null) {
                mobile_model = "null";
            }
        } catch (Exception e) {
            mobile_model = "null";
        }
        return mobile_model;
    }

    public String get_package() {
        return PACKAGE_NAME;
    }

    public String get_android_id() {
        // Reads the secure ANDROID_ID for this app, which feeds both the derived username and the
        // android_id field of every socket payload.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * notCancelable true blocks back-press dismissal. Later calls reshow the same dialog object
     * and reset its bar colour each time.
     */
    public void show_loading(boolean notCancelable) {
        if (sweetAlertDialog == null) {
            sweetAlertDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        }
        sweetAlertDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        sweetAlertDialog.setCancelable(!notCancelable);
        sweetAlertDialog.show();
    }

    public void dismiss_loading() {
        // Safe to call before any show_loading, because the dialog is only created there.
        if (sweetAlertDialog != null) {
            sweetAlertDialog.dismiss();
        }
    }

    /**
     * Translates before display, so callers pass translation keys. A key with no entry is shown
     * exactly as passed.
     */
    public void err_msg(String s) {
        String text = TR(s);
        SweetAlertDialog sweetAlertDialog = SweetAlertDialogSetFont(new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(text), context);
        sweetAlertDialog.show();
    }

    /**
     * Follows the same path as err_msg, with the warning icon.
     */
    public void warn_msg(String s) {
        String text = TR(s);
        SweetAlertDialog sweetAlertDialog = SweetAlertDialogSetFont(new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).
                setTitleText(text), context);
        sweetAlertDialog.show();
    }

    /**
     * Follows the same path as err_msg, with the success icon.
     */
    public void suc_msg(String s) {
        String text = TR(s);
        SweetAlertDialog sweetAlertDialog = SweetAlertDialogSetFont(new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(text), context);
        sweetAlertDialog.show();
    }

    /**
     * Defers the font change to the show listener, because the dialog's title, content and button
     * views exist only once it is shown. Any OnShowListener set earlier on the dialog is replaced.
     * The same dialog is returned so that callers can chain show.
     */
    public SweetAlertDialog SweetAlertDialogSetFont(SweetAlertDialog sweetAlertDialog, Context context) {
        sweetAlertDialog.setOnShowListener(dialogInterface -> {
            TextView title = sweetAlertDialog.findViewById(R.id.title_text);
            TextView content_text = sweetAlertDialog.findViewById(R.id.content_text);
            Button confirm_button = sweetAlertDialog.findViewById(R.id.confirm_button);
            Button cancel_button = sweetAlertDialog.findViewById(R.id.cancel_button);
            // Loads the bundled font once per show and applies it to the title, the content and
            // both buttons.
            Typeface custom_font = ResourcesCompat.getFont(context, R.font.iran_sans_medium);
            title.setTypeface(custom_font);
            content_text.setTypeface(custom_font);
            confirm_button.setTypeface(custom_font);
            cancel_button.setTypeface(custom_font);
        });
        return sweetAlertDialog;
    }

    /**
     * Walks the view tree depth-first from the last child to the first. Nested groups are
     * descended into and only leaf views are changed, each having its text replaced in place by TR
     * of the current text. Because the text is overwritten, a second pass looks up the already
     * translated strings rather than the original keys.
     */
    public void recursiveLoopChildren(ViewGroup parent) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                recursiveLoopChildren((ViewGroup) child);
            } else {
                if (child != null) {
                    if (child instanceof TextView) {
                        TextView textView = (TextView) child;
                        Log.e("--->", textView.getText().toString());
                        textView.setText(TR(textView.getText().toString()));
                    }
                    if (child instanceof Button) {
                        Button textView = (Button) child;
                        Log.e("--->", textView.getText().toString());
                        textView.setText(TR(textView.getText().toString()));
                    }
                    if (child instanceof CheckBox) {
                        CheckBox textView = (CheckBox) child;
                        Log.e("--->", textView.getText().toString());
                        textView.setText(TR(textView.getText().toString()));
                    }
                    // For an EditText the hint is translated rather than the typed text.
                    if (child instanceof EditText) {
                        EditText textView = (EditText) child;
                        Log.e("--->", textView.getHint().toString());
                        textView.setHint(TR(textView.getHint().toString()));
                    }
                }
            }
        }
    }

    /**
     * A non-empty object replaces the stored table. An empty one only reloads what was stored
     * earlier, so the last table received survives calls that bring none.
     */
    public void Setup_Language_Data(JSONObject jsonObject) {
        try {
            if (jsonObject.length() > 0) {
                editor.putString("lang_content", String.valueOf(jsonObject)).apply();
                Log.e("======>", String.valueOf(jsonObject));
            }
            // If the stored value cannot be parsed, the JSONException is caught and printed, and
            // lang_content keeps its previous content.
            lang_content = new JSONObject(pref.getString("lang_content", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the key first, then the entry for the saved lang, which defaults to en. When the
     * key is missing, or present without that language, the input string comes back unchanged.
     */
    public String TR(String string) {
        try {
            if (lang_content.has(string)) {
                return lang_content.getJSONObject(string).getString(pref.getString("lang", "en"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Builds one row per entry of the stored lang_list array, and each entry needs body, img and
     * symbol. A missing field throws JSONException, which is caught, and then the sheet is never
     * shown.
     */
    public void Lang_list(boolean notCancelable) {
        try {
            JSONArray jsonArray = new JSONArray(pref.getString("lang_list", "[]"));
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.SheetDialog);
            bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            bottomSheetDialog.setContentView(R.layout.dialog_lang);
            // notCancelable true keeps the sheet from being dismissed by back press or an outside
            // tap, though the close view still dismisses it.
            bottomSheetDialog.setCancelable(!notCancelable);

            View close = bottomSheetDialog.findViewById(R.id.close_dialog);
            close.setOnClickListener(view -> bottomSheetDialog.dismiss());

            NestedScrollView scrollView = bottomSheetDialog.findViewById(R.id.scrollView);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent because the row is attached to the vertical layout
                // below.
                View item = inflater.inflate(R.layout.item_lang, null);
                ImageView img = item.findViewById(R.id.IMG_icon);
                TextView txt = item.findViewById(R.id.TXT_body);
                txt.setText(TR(jsonObject.getString("body")));
                // Picasso loads the icon asynchronously and scales it to 150 by 150 before it is
                // set on the row.
                Picasso.get().load(jsonObject.getString("img")).resize(150, 150).into(img);
                String symbol = jsonObject.getString("symbol");
                item.setOnClickListener(view -> {
                    bottomSheetDialog.dismiss();
                    // Saving symbol as lang changes what TR returns from then on. Texts already on
                    // screen were translated when they were built, so only the restarted Activity
                    // shows the new language.
                    editor.putString("lang", symbol).apply();
                    // Restart the current activity so the new language is applied
                    Intent intent = new Intent(context, context.getClass());
                    ((Activity) context).finish();
                    context.startActivity(intent);
                });
                layout.addView(item);
            }
            // All rows go into one vertical LinearLayout because a NestedScrollView accepts only a
            // single direct child.
            scrollView.addView(layout);

            bottomSheetDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * slider_images is a comma-separated list of image URLs, so "a.jpg,b.jpg" makes two slides.
     * When JSO has name, the details panel is filled from its fields, which also need age, gender,
     * location, about, username and like. Otherwise the panel is hidden.
     */
    public void ShowProfileSlider(String slider_images, JSONObject JSO) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.dialog_profile_picture_slider);

        SliderAdapter adapter = new SliderAdapter(context);
        SliderView sliderView = bottomSheetDialog.findViewById(R.id.imageSlider);
        sliderView.setSliderAdapter(adapter);
        sliderView.setIndicatorAnimation(IndicatorAnimationType.THIN_WORM);
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        // Direction 0 is passed straight to the slider library as its auto-cycle direction.
        sliderView.setAutoCycleDirection(0);
        List<SliderItemModel> sliderItemModels = new ArrayList<>();
        // The string is split again on every pass and index. Each piece becomes one
        // SliderItemModel, in the order it appears.
        for (int i = 0; i < slider_images.split(",").length; i++) {
            SliderItemModel sliderItemModel = new SliderItemModel();
            sliderItemModel.setImageUrl(slider_images.split(",")[i]);
            sliderItemModels.add(sliderItemModel);
        }
        adapter.renewItems(sliderItemModels);
        if (JSO.has("name")) {
            bottomSheetDialog.findViewById(R.id.constraint_details).setVisibility(View.VISIBLE);
            try {
                ((TextView) bottomSheetDialog.findViewById(R.id.txt_name)).setText(JSO.getString("name"));
                ((TextView) bottomSheetDialog.findViewById(R.id.txt_age)).setText(JSO.getString("age"));
                ((TextView) bottomSheetDialog.findViewById(R.id.txt_gender)).setText(JSO.getString("gender"));
                ((TextView) bottomSheetDialog.findViewById(R.id.txt_location)).setText(JSO.getString("location"));
                ((TextView) bottomSheetDialog.findViewById(R.id.txt_about)).setText(JSO.getString("about"));
                ((TextView) bottomSheetDialog.findViewById(R.id.txt_username)).setText(JSO.getString("username"));
                // Tapping the username copies the shown text to the clipboard as plain text and
                // confirms with a translated toast.
                bottomSheetDialog.findViewById(R.id.txt_username).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", ((TextView) bottomSheetDialog.findViewById(R.id.txt_username)).getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(XD.this.context, TR("username copied"), Toast.LENGTH_LONG).show();
                    }
                });
                ((TextView) bottomSheetDialog.findViewById(R.id.TXT_like)).setText(JSO.getString("like"));

                // The starting heart state comes from the local list_liked cache rather than from
                // the server's data: the animation shows when the user is listed, the static image
                // when not.
                if (check_is_cache_list_user(JSO.getString("username"), "list_liked")) {
                    bottomSheetDialog.findViewById(R.id.IMG_like_dislike).setVisibility(View.GONE);
                    bottomSheetDialog.findViewById(R.id.LottieAnimationView_like_dislike).setVisibility(View.VISIBLE);
                    ((LottieAnimationView) bottomSheetDialog.findViewById(R.id.LottieAnimationView_like_dislike)).playAnimation();
                } else {
                    bottomSheetDialog.findViewById(R.id.IMG_like_dislike).setVisibility(View.VISIBLE);
                    bottomSheetDialog.findViewById(R.id.LottieAnimationView_like_dislike).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A like adds one to the shown count, so 7 becomes 8. LikeDisLike then toggles the
            // cache entry and notifies the server, which keeps the icon, the count and the cache
            // in step.
            bottomSheetDialog.findViewById(R.id.IMG_like_dislike).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.findViewById(R.id.IMG_like_dislike).setVisibility(View.GONE);
                    bottomSheetDialog.findViewById(R.id.LottieAnimationView_like_dislike).setVisibility(View.VISIBLE);
                    ((LottieAnimationView) bottomSheetDialog.findViewById(R.id.LottieAnimationView_like_dislike)).playAnimation();
                    try {
                        ((TextView) bottomSheetDialog.findViewById(R.id.TXT_like)).setText(String.valueOf(Integer.parseInt(((TextView) bottomSheetDialog.findViewById(R.id.TXT_like)).getText().toString()) + 1));
                        LikeDisLike(JSO.getString("username"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The reverse of the like handler: it swaps back to the static image, subtracts one
            // from the shown count (8 back to 7) and toggles the cache through the same
            // LikeDisLike call.
            bottomSheetDialog.findViewById(R.id.LottieAnimationView_like_dislike).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.findViewById(R.id.IMG_like_dislike).setVisibility(View.VISIBLE);
                    bottomSheetDialog.findViewById(R.id.LottieAnimationView_like_dislike).setVisibility(View.GONE);
                    try {
                        ((TextView) bottomSheetDialog.findViewById(R.id.TXT_like)).setText(String.valueOf(Integer.parseInt(((TextView) bottomSheetDialog.findViewById(R.id.TXT_like)).getText().toString()) - 1));
                        LikeDisLike(JSO.getString("username"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            bottomSheetDialog.findViewById(R.id.constraint_details).setVisibility(View.GONE);
        }
        // Opens the sheet fully expanded so that the slider and the details are visible without
        // dragging.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetDialog.findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetDialog.show();
    }

    /**
     * Linear search that returns the first index whose string equals to_check, or -1. An element
     * that cannot be read as a string is logged and skipped.
     */
    private int get_index_JsonArray_string(JSONArray JsonArray_target, String to_check) {
        int result = -1;
        for (int i = 0; i < JsonArray_target.length(); i++) {
            try {
                if (JsonArray_target.getString(i).equals(to_check)) {
                    return i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Flips the local like state first, then emits LikeDisLike_ with the same five-field payload
     * the other friend actions use. Any exception, including one from the socket, is caught and
     * dropped, so the caller gets no sign of failure.
     */
    public void LikeDisLike(String username) {
        try {
            if (check_is_cache_list_user(username, "list_liked")) {
                rem_cache_list_user(username, "list_liked");
            } else {
                add_cache_list_user(username, "list_liked");
            }
            JSONObject data = new JSONObject();
            data.put("username", get_username());
            data.put("android_id", get_android_id());
            data.put("lang", pref.getString("lang", "en"));
            data.put("package_name", get_package());
            data.put("username_target", username);
            IOSocket.getInstance().getIoSocket().emit("LikeDisLike_", data);
        } catch (Exception e) {
        }
    }

    public void ShowBadgeDetails(String username) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.dialog_profile_picture_slider);
        bottomSheetDialog.show();
    }

    /**
     * Each option calls its action with an empty JSONObject, which the action reads as the user's
     * own request and answers with a confirmation dialog, and then closes this sheet.
     */
    public void ShowDialog_friend_action(String username, JSONObject JSO) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.dialog_friend_action);
        bottomSheetDialog.setCancelable(true);
        // The sheet is expanded before show so that all five options are visible at once.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetDialog.findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        LinearLayout linear_delete_messages = bottomSheetDialog.findViewById(R.id.linear_delete_messages);
        LinearLayout linear_block_unblock = bottomSheetDialog.findViewById(R.id.linear_block_unblock);
        LinearLayout linear_report = bottomSheetDialog.findViewById(R.id.linear_report);
        LinearLayout linear_delete_friend = bottomSheetDialog.findViewById(R.id.linear_delete_friend);
        LinearLayout linear_view_profile = bottomSheetDialog.findViewById(R.id.linear_view_profile);
        linear_delete_messages.setOnClickListener(view -> {
            action_clear(new JSONObject(), true, username);
            bottomSheetDialog.dismiss();
        });
        linear_block_unblock.setOnClickListener(view -> {
            action_block(new JSONObject(), username);
            bottomSheetDialog.dismiss();
        });
        linear_report.setOnClickListener(view -> {
            action_report(new JSONObject(), username);
            bottomSheetDialog.dismiss();
        });
        linear_delete_friend.setOnClickListener(view -> {
            action_remove_friend(new JSONObject(), true, username);
            bottomSheetDialog.dismiss();
        });
        // View profile needs a non-empty JSO carrying profile, the comma-separated image list,
        // plus the detail fields ShowProfileSlider reads. An empty JSO only closes the sheet.
        linear_view_profile.setOnClickListener(view -> {
            try {
                if (JSO.length() > 0) {
                    ShowProfileSlider(JSO.getString("profile"), JSO);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bottomSheetDialog.dismiss();
        });
        // Translation runs after setContentView, because the labels exist only once the layout is
        // inflated.
        recursiveLoopChildren(bottomSheetDialog.findViewById(R.id.parent));
        bottomSheetDialog.show();
    }

    /**
     * True only when every permission is granted. An empty array returns true.
     */
    public boolean checkPermission(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * If any permission carries the stored never-ask flag, the system request would not show a
     * prompt. In that case the app settings page opens, a warning dialog explains, and no request
     * is made. Otherwise every permission is requested together, and the result reaches the
     * Activity's onRequestPermissionsResult with requestcode.
     */
    public void requestPermission(Activity activity, String[] permissions, int requestcode) {
        boolean isRequestPermission = true;
        for (String permission : permissions) {
            if (is_never_ask(permission)) {
                try {
                    // When the app-details screen cannot be resolved, it falls back to the general
                    // application list.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + this.context.getPackageName()));
                    this.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    this.context.startActivity(intent);
                }

                // Confirming opens the settings page again and shows a non-cancellable progress
                // dialog, which a Handler closes after 5000 ms while the user is away in settings.
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setContentText("\u0644\u0637\u0641\u0627 \u062c\u0647\u062a \u0627\u062f\u0627\u0645\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc \u0647\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u062f\u0631 \u0635\u0641\u062d\u0647 \u0628\u0631\u0646\u0627\u0645\u0647 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f").setConfirmText("\u062a\u0646\u0638\u06cc\u0645 \u062f\u0633\u062a\u0631\u0633\u06cc \u0647\u0627").setConfirmClickListener(sweetAlertDialog1 -> {
                    sweetAlertDialog1.dismiss();
                    show_loading(true);
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + this.context.getPackageName()));
                        this.context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        this.context.startActivity(intent);
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss_loading();
                        }
                    }, 5000);
                });
                sweetAlertDialog.setCancelable(true);
                SweetAlertDialogSetFont(sweetAlertDialog, context).show();
                // Clearing the flag makes the method return before the system request.
                isRequestPermission = false;
                // one dialog leads to the settings for all of them
                break;
            }
        }

        if (!isRequestPermission) {
            return;
        }


        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            ActivityCompat.requestPermissions(activity, permissions, requestcode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestcode);
        }
    }

    /**
     * Reads the key is_never_ask_ followed by the permission name, for example
     * is_never_ask_android.permission.CAMERA. It is false when never written.
     */
    public Boolean is_never_ask(String permission) {
        return pref.getBoolean("is_never_ask_" + permission, false);
    }

    /**
     * All work is posted to the UI thread, so this can be called from any thread. An empty data
     * shows the confirmation, and yes emits ClearChats_ for username. Non-empty data is the reply:
     * result success with finish true closes the Activity, and a missing result is caught.
     */
    public void action_clear(JSONObject data, final boolean finish, String username) {
        ((Activity) context).runOnUiThread(() -> {
            if (data.length() > 0) {
                try {
                    if (data.getString("result").equals("success") && finish) {
                        ((Activity) context).finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            SweetAlertDialog sweetAlertDialog = SweetAlertDialogSetFont(new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setTitleText(
                    TR("delete all message")).setConfirmText(TR("yes")).setConfirmClickListener(sweetAlertDialog1 -> {
                sweetAlertDialog1.dismiss();

                try {
                    JSONObject data_ = new JSONObject();
                    data_.put("username", get_username());
                    data_.put("android_id", get_android_id());
                    data_.put("lang", pref.getString("lang", "en"));
                    data_.put("package_name", get_package());
                    data_.put("username_target", username);
                    IOSocket.getInstance().getIoSocket().emit("ClearChats_", data_);
                } catch (Exception ignored) {
                }

            }).setCancelText(TR("no")).setCancelClickListener(SweetAlertDialog::dismiss), context);
            sweetAlertDialog.show();
        });
    }

    /**
     * Non-empty data is the reply, and its body is translated and shown as a long toast. For the
     * user's own request the prompt is chosen from the local list_blocked cache. After yes,
     * BlockUnblock_ is emitted and the cache entry is toggled.
     */
    public void action_block(JSONObject data, String username) {
        ((Activity) context).runOnUiThread(() -> {
            if (data.length() > 0) {
                try {
                    data.getString("result").equals("success");
                    Toast.makeText(context, TR(data.getString("body")), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            Log.e("--------->", username);
            // A user already in list_blocked gets the "user unblocked" prompt, and anyone else
            // gets "user blocked". The prompt therefore names the state that follows the toggle.
            String title = TR(check_is_cache_list_user(username, "list_blocked") ? "user unblocked" : "user blocked");
            SweetAlertDialog sweetAlertDialog = SweetAlertDialogSetFont(new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setTitleText(
                    title).setConfirmText(TR("yes")).setConfirmClickListener(sweetAlertDialog1 -> {
                sweetAlertDialog1.dismiss();

                try {
                    JSONObject data_ = new JSONObject();
                    data_.put("username", get_username());
                    data_.put("android_id", get_android_id());
                    data_.put("lang", pref.getString("lang", "en"));
                    data_.put("package_name", get_package());
                    data_.put("username_target", username);
                    IOSocket.getInstance().getIoSocket().emit("BlockUnblock_", data_);
                } catch (Exception ignored) {
                }
                if (check_is_cache_list_user(username, "list_blocked")) {
                    rem_cache_list_user(username, "list_blocked");
                } else {
                    add_cache_list_user(username, "list_blocked");
                }
            }).setCancelText(TR("no")).setCancelClickListener(SweetAlertDialog::dismiss), context);
            sweetAlertDialog.show();
        });
    }

    /**
     * Appends to the JSON array stored under list_name, for example ["a"] plus "b" gives
     * ["a","b"]. A name already present is skipped, so repeated calls do not create duplicates.
     */
    public void add_cache_list_user(String username, String list_name) {
        try {
            JSONArray jsonArray_cache_list = new JSONArray(pref.getString(list_name, "[]"));

            if (!check_is_cache_list_user(username, list_name)) {
                // Putting at index length appends at the end of the array.
                jsonArray_cache_list.put(jsonArray_cache_list.length(), username);
                editor.putString(list_name, jsonArray_cache_list.toString()).apply();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the list again from preferences on each call. Unparsable data is logged and counted
     * as not listed.
     */
    public boolean check_is_cache_list_user(String targetusername, String list_name) {
        try {
            JSONArray jsonArray_cache_list = new JSONArray(pref.getString(list_name, "[]"));
            return get_index_JsonArray_string(jsonArray_cache_list, targetusername) != -1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the first matching entry and saves the array. A name that is not listed leaves the
     * stored value untouched.
     */
    public void rem_cache_list_user(String username, String list_name) {
        try {
            JSONArray jsonArray_cache_list = new JSONArray(pref.getString(list_name, "[]"));
            if (check_is_cache_list_user(username, list_name)) {
                jsonArray_cache_list.remove(get_index_JsonArray_string(jsonArray_cache_list, username));
                editor.putString(list_name, jsonArray_cache_list.toString()).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply check is posted to the UI thread, but the confirmation dialog is built on the
     * calling thread. A user request must therefore come from the UI thread. Yes emits
     * RemoveFriend_, and a success reply with finish true closes the Activity.
     */
    public void action_remove_friend(JSONObject data, final boolean finish, String username) {
        ((Activity) context).runOnUiThread(() -> {
            if (data.length() > 0) {
                try {
                    if (data.getString("result").equals("success") && finish) {
                        ((Activity) context).finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // a server reply only ends the action above; the question is for the user's own request
        if (data.length() > 0) return;
        SweetAlertDialog sweetAlertDialog = SweetAlertDialogSetFont(new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setTitleText(
                TR("Remove from friends list?")).setConfirmText(TR("yes")).setConfirmClickListener(sweetAlertDialog1 -> {
            sweetAlertDialog1.dismiss();
            try {
                JSONObject data_ = new JSONObject();
                data_.put("username", get_username());
                data_.put("android_id", get_android_id());
                data_.put("lang", pref.getString("lang", "en"));
                data_.put("package_name", get_package());
                data_.put("username_target", username);
                IOSocket.getInstance().getIoSocket().emit("RemoveFriend_", data_);
            } catch (Exception ignored) {
            }
        }).setCancelText(TR("no")).setCancelClickListener(SweetAlertDialog::dismiss), context);
        sweetAlertDialog.show();
    }

    /**
     * A reply's body is shown as is, without translation. A user request asks for confirmation
     * and, on yes, emits report_ with the usual five-field payload.
     */
    public void action_report(JSONObject data, String username) {
        ((Activity) context).runOnUiThread(() -> {
            if (data.length() > 0) {
                try {
                    data.getString("result").equals("success");
                    Toast.makeText(context, data.getString("body"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // a server reply only ends the action above; the question is for the user's own request
        if (data.length() > 0) return;
        SweetAlertDialog sweetAlertDialog = SweetAlertDialogSetFont(
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setTitleText(TR("Send a violation report?")).setConfirmText(TR("yes")).setConfirmClickListener(sweetAlertDialog1 -> {
                    sweetAlertDialog1.dismiss();
                    try {
                        JSONObject data_ = new JSONObject();
                        data_.put("username", get_username());
                        data_.put("android_id", get_android_id());
                        data_.put("lang", pref.getString("lang", "en"));
                        data_.put("package_name", get_package());
                        data_.put("username_target", username);
                        IOSocket.getInstance().getIoSocket().emit("report_", data_);
                    } catch (Exception ignored) {
                    }
                }).
                setCancelText(TR("no")).setCancelClickListener(SweetAlertDialog::dismiss), context);
        sweetAlertDialog.show();
    }

    /**
     * Returns a value from min inclusive to max exclusive, so (3, 7) gives 3 to 6. max has to be
     * greater than min, because nextInt needs a positive bound.
     */
    public int get_random_range(int min, int max) {
        return random.nextInt((max - min)) + min;
    }

    /**
     * Fills four plan cards from the prefs plan_1 to plan_4, each stored as "full,discounted". The
     * discounted price is shown first, with the full price struck through beside it. With "10,7"
     * the card shows 7 and a struck 10, and with "7,7" the struck price is hidden.
     */
    public void ShowDialog_plan_list(boolean finish, String extra_text) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.dialog_store);
        bottomSheetDialog.setCancelable(true);

        // The free-licence row shows only when can_use_free_licence is true. Its button opens a
        // browser on the store_api address with username, version, package and free=true as query
        // parameters.
        if (this.pref.getBoolean("can_use_free_licence", false))
        {
            bottomSheetDialog.findViewById(R.id.linearLayout_free_licence).setVisibility(View.VISIBLE);

            TextView BTN_free_licence = bottomSheetDialog.findViewById(R.id.BTN_free_licence);
            BTN_free_licence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    XD.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.store_api) + "?username=" + XD.this.get_username() + "&version=" + XD.VERSION_CODE + "&package=" + XD.PACKAGE_NAME + "&free=" + "true")));
                }
            });
        }

        LinearLayout plan_1 = bottomSheetDialog.findViewById(R.id.linearLayout_plan_1);
        LinearLayout plan_2 = bottomSheetDialog.findViewById(R.id.linearLayout_plan_2);
        LinearLayout plan_3 = bottomSheetDialog.findViewById(R.id.linearLayout_plan_3);
        LinearLayout plan_4 = bottomSheetDialog.findViewById(R.id.linearLayout_plan_4);

        // Each card passes its own key, which doubles as the product id queried from the billing
        // library.
        plan_1.setOnClickListener(view -> {
            go_to_pay("plan_1", get_username());
        });
        plan_2.setOnClickListener(view -> {
            go_to_pay("plan_2", get_username());
        });
        plan_3.setOnClickListener(view -> {
            go_to_pay("plan_3", get_username());
        });
        plan_4.setOnClickListener(view -> {
            go_to_pay("plan_4", get_username());
        });

        LinearLayout plan_1_holder_price = bottomSheetDialog.findViewById(R.id.plan_1_holder_price);
        LinearLayout plan_2_holder_price = bottomSheetDialog.findViewById(R.id.plan_2_holder_price);
        LinearLayout plan_3_holder_price = bottomSheetDialog.findViewById(R.id.plan_3_holder_price);
        LinearLayout plan_4_holder_price = bottomSheetDialog.findViewById(R.id.plan_4_holder_price);

        String main_plan_price_1 = pref.getString("plan_1", "").split(",")[0];
        String main_plan_price_2 = pref.getString("plan_2", "").split(",")[0];
        String main_plan_price_3 = pref.getString("plan_3", "").split(",")[0];
        String main_plan_price_4 = pref.getString("plan_4", "").split(",")[0];

        String off_main_plan_price_1 = pref.getString("plan_1", "").split(",")[1];
        String off_main_plan_price_2 = pref.getString("plan_2", "").split(",")[1];
        String off_main_plan_price_3 = pref.getString("plan_3", "").split(",")[1];
        String off_main_plan_price_4 = pref.getString("plan_4", "").split(",")[1];

        ((TextView) plan_1_holder_price.getChildAt(0)).setText((off_main_plan_price_1 + " " + MainActivity.getInstance().xd.TR("$")));
        ((TextView) plan_2_holder_price.getChildAt(0)).setText((off_main_plan_price_2 + " " + MainActivity.getInstance().xd.TR("$")));
        ((TextView) plan_3_holder_price.getChildAt(0)).setText((off_main_plan_price_3 + " " + MainActivity.getInstance().xd.TR("$")));
        ((TextView) plan_4_holder_price.getChildAt(0)).setText((off_main_plan_price_4 + " " + MainActivity.getInstance().xd.TR("$")));

        if (off_main_plan_price_1.equals(main_plan_price_1)) {
            ((TextView) plan_1_holder_price.getChildAt(1)).setVisibility(View.GONE);
        } else {
            ((TextView) plan_1_holder_price.getChildAt(1)).setText((main_plan_price_1 + " " + MainActivity.getInstance().xd.TR("$")));
        }

        if (off_main_plan_price_2.equals(main_plan_price_2)) {
            ((TextView) plan_2_holder_price.getChildAt(1)).setVisibility(View.GONE);
        } else {
            ((TextView) plan_2_holder_price.getChildAt(1)).setText((main_plan_price_2 + " " + MainActivity.getInstance().xd.TR("$")));
        }

        if (off_main_plan_price_3.equals(main_plan_price_3)) {
            ((TextView) plan_3_holder_price.getChildAt(1)).setVisibility(View.GONE);
        } else {
            ((TextView) plan_3_holder_price.getChildAt(1)).setText((main_plan_price_3 + " " + MainActivity.getInstance().xd.TR("$")));
        }

        if (off_main_plan_price_4.equals(main_plan_price_4)) {
            ((TextView) plan_4_holder_price.getChildAt(1)).setVisibility(View.GONE);
        } else {
            ((TextView) plan_4_holder_price.getChildAt(1)).setText((main_plan_price_4 + " " + MainActivity.getInstance().xd.TR("$")));
        }

        ((TextView) bottomSheetDialog.findViewById(R.id.extra_text)).setText(extra_text);
        ((TextView) plan_1_holder_price.getChildAt(1)).setPaintFlags(((TextView) plan_1_holder_price.getChildAt(1)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) plan_2_holder_price.getChildAt(1)).setPaintFlags(((TextView) plan_2_holder_price.getChildAt(1)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) plan_3_holder_price.getChildAt(1)).setPaintFlags(((TextView) plan_3_holder_price.getChildAt(1)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) plan_4_holder_price.getChildAt(1)).setPaintFlags(((TextView) plan_4_holder_price.getChildAt(1)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // With finish true, any dismissal of the sheet also closes the Activity that showed it.
        if (finish) {
            bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ((Activity) context).finish();
                }
            });
        }

        BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        recursiveLoopChildren(bottomSheetDialog.findViewById(R.id.parent));
        // Showing a dialog on a finishing Activity can fail because its window is going away, so
        // the method stops here instead.
        if (((Activity) context).isFinishing()) {
            return;
        }
        bottomSheetDialog.show();
    }

    /**
     * Creates the billing client on first use, then looks up the plan as an in-app product, for
     * example plan_2.
     */
    public void go_to_pay(String plan, String username) {
        // chat and calling open the plan list with an XD of their own, which has no client yet
        if (billingClient == null) initializeBillingClient();
        querySkuDetails(plan);
    }


    /**
     * Created lazily by go_to_pay and kept for the life of this instance.
     */
    private BillingClient billingClient;

    /**
     * purchaseListener receives the result of every purchase flow started through this client. A
     * successful setup is only logged.
     */
    void initializeBillingClient() {
        this.billingClient = BillingClient
                .newBuilder(context)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e("[Billing]====>", "SUCCESS Initialize the BillingClient");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Handles only a response of OK with a non-null list, so cancelled and failed flows end here
     * silently. Each purchase is consumed so that the same product can be bought again.
     */
    private final PurchasesUpdatedListener purchaseListener = (billingResult, list) -> {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                consumePurchase(purchase);
            }
        }
    };

    /**
     * Asks for a single INAPP product and starts a purchase flow for each detail returned. An
     * unknown id returns an empty list, and then nothing happens.
     */
    private void querySkuDetails(String sku_name) {

        List<String> skuList = Arrays.asList(sku_name);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK &&
                    skuDetailsList != null
            ) {
                Log.e("[Billing]====>", skuDetailsList + ":");
                for (SkuDetails skuDetails : skuDetailsList) {
                    String product_sku = skuDetails.getSku();

                    String product_title = skuDetails.getTitle();
                    Log.e("=====> (billing)", skuDetails.getPrice() + " | " + product_title + " | " + product_sku);

                    initiatePurchase(skuDetails);
                }
            }
        });
    }

    /**
     * launchBillingFlow needs an Activity, which is why context is cast here.
     */
    private void initiatePurchase(SkuDetails skuDetails) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow((Activity) context, flowParams);
    }

    /**
     * The licence is reported only after the store confirms consumption. A failed consume leaves
     * the purchase unconsumed and sends nothing to the server.
     */
    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = (billingResult, outToken) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Consumption successful, report the licence to the server
                handlePurchase(purchase);
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Reads productId from the purchase's JSON and emits AppendLicence_ with the username and that
     * plan, for example plan plan_3. Parse or socket errors are swallowed.
     */
    private void handlePurchase(Purchase purchase) {
        Log.e("=====> (billing)", "SUCCESS");
        Log.e("=====> (billing)", purchase.getOrderId() + ":");
        Log.e("=====> (billing)", purchase + ":");
        try {
            JSONObject JSO = new JSONObject(purchase.getOriginalJson() + "");
            Log.e("====>", JSO.getString("productId"));
            JSONObject data = new JSONObject();
            data.put("username", get_username());
            data.put("plan", new JSONObject(purchase.getOriginalJson() + "").getString("productId"));
            IOSocket.getInstance().getIoSocket().emit("AppendLicence_", data);

        } catch (Exception e) {
        }
    }


}
