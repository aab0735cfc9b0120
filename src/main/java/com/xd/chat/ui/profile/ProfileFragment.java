/*
 * Builds the profile tab, where each row starts a separate action. "See information" opens
 * ProfileEdit in edit mode, and the other rows open the block list, the rules and privacy URLs, a
 * share chooser, the support chat and the language list; Exit finishes MainActivity. Several
 * actions go through MainActivity.getInstance(), so they need that activity to be alive.
 */
package com.xd.chat.ui.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.ui.chat.chat;
import com.xd.chat.ui.friends.BlockListActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Holds the inflated layout so changeText can find views later; it is null until onCreateView
     * has run.
     */
    View view;

    private LinearLayout
            linearChangeLanguage,
            linearSeeInformation,
            linearBlockUser,
            linearRules,
            linearShare,
            linearContact,
            linearPrivacyAndPolicy,
            linearExit;
    private CircleImageView profile;
    @Override
    public void onResume()
    {
        super.onResume();


    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        view = inflater.inflate(R.layout.fragment_profile, container, false);






        linearSeeInformation = view.findViewById(R.id.linearSeeInformation);






        linearBlockUser = view.findViewById(R.id.linearBlockUser);



        linearRules = view.findViewById(R.id.linearRules);






        linearShare = view.findViewById(R.id.linearShare);




        linearContact = view.findViewById(R.id.linearContact);


        linearExit= view.findViewById(R.id.linearExit);


        linearChangeLanguage = view.findViewById(R.id.linearChangeLanguage);

        linearPrivacyAndPolicy=view.findViewById(R.id.linearPrivacyAndPolicy);
        profile=view.findViewById(R.id.profile);
        profile.setOnClickListener((v)->{
            // Opens the photo slider with the comma-separated list stored under "my_profile".
            MainActivity.getInstance().xd.ShowProfileSlider(MainActivity.getInstance().xd.pref.getString("my_profile",""),new JSONObject());
        });
        linearChangeLanguage.setOnClickListener(view -> {
            MainActivity.getInstance().xd.Lang_list(false);
        });

        linearPrivacyAndPolicy.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.privacy_url))));
        });
        ImageView IMG_language=view.findViewById(R.id.IMG_language);
        // The flag image comes from MainActivity and is resized to 100x100.
        Picasso.get().load(MainActivity.getInstance().get_img_flag()).resize(100,100).into(IMG_language);


        linearSeeInformation.setOnClickListener(view -> {
            // The "edit" action makes ProfileEdit fill its fields from stored preferences; without
            // it, the form opens blank.
            Intent profile_edit = new Intent(getContext(),ProfileEdit.class);
            profile_edit.putExtra("action","edit");
            startActivity(profile_edit);
        });





        linearBlockUser.setOnClickListener(view -> {
            startActivity(new Intent(getContext(), BlockListActivity.class));
        });


        linearRules.setOnClickListener(view -> {
            // Opens the URL stored under "url_rules", or the fixed fallback URL when that
            // preference is unset.
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(MainActivity.getInstance().xd.pref.getString("url_rules","https://google.com"))));
        });


        // Shares a separator line plus a fixed store link as plain text through a chooser; any
        // exception is swallowed.
        linearShare.setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                String sAux = "\n---\n";
                i.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.app_name));
                sAux = sAux + "https://play.google.com/store/apps/details?id=" + "com.dostkadeh.chat" + "\n\n";
                i.putExtra(Intent.EXTRA_TEXT, sAux);
                startActivity(Intent.createChooser(i, "choose one"));
            } catch (Exception e) {


            }
        });



        linearContact.setOnClickListener(view -> {
            // Opens a chat with the support username and passes "data.json" as the data_file
            // extra.
            Intent intent=new Intent(MainActivity.getInstance(), chat.class);
            intent.putExtra("username_target",getString(R.string.support_username));
            intent.putExtra("data_file","data.json");

            startActivity(intent);
        });
        linearExit.setOnClickListener(view -> {
            // Exit finishes the MainActivity instance rather than just this fragment.
            MainActivity.getInstance().finish();
        });
        return view;
    }

    /**
     * Sets the text of the view with the given id inside this fragment's layout; onCreateView must
     * have run, and the id must belong to a TextView.
     */
    public void changeText( String text, int id)
    {
        TextView textView = view.findViewById(id);
        textView.setText(text);
    }

    /**
     * Shows text in a dialog_text bottom sheet whose btn_search button only closes the sheet.
     */
    private void showBottomSheetText(String text){
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());

        bottomSheetDialog.setContentView(R.layout.dialog_text);

        TextView tv_content_text = bottomSheetDialog.findViewById(R.id.content_text);
        tv_content_text.setText(text);
        Button button = bottomSheetDialog.findViewById(R.id.btn_search);
        button.setOnClickListener(view1 -> {
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.show();
    }
}
