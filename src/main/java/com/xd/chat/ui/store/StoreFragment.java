/*
 * Fills cards laid out in advance in the store screen with items read from the "store_item"
 * preference, which holds a JSON object with one entry per item. Each entry supplies an image,
 * text, a price, an optional extra label and a plan. Tapping a card starts payment for that plan
 * under the current username. setup_store_collage uses the inflated root, so it has to run after
 * onCreateView.
 */
package com.xd.chat.ui.store;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.xd.chat.MainActivity;
import com.xd.chat.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends Fragment {

    /**
     * Root inflated in onCreateView; setup_store_collage looks up the cards inside it.
     */
    View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.fragment_store, container, false);
        return view;
    }






    public void setup_store_collage() {
        try {
            // A missing preference gives an empty string, which the JSONObject constructor
            // rejects; the catch below then only logs it, and no card is filled.
            JSONObject store_data = new JSONObject(MainActivity.getInstance().xd.pref.getString("store_item",""));

            Iterator<String> keys_iterator = store_data.keys();

            // A 1-based card number: the first key fills cardview_item_1.
            int count = 0;
            while (keys_iterator.hasNext()) {
                String key = keys_iterator.next();
                JSONObject value = store_data.getJSONObject(key);
                count++;


                // store items fill the cards cardview_item_1, cardview_item_2, ... in order
                String cardview_id_name = "cardview_item_"+count;
                // getIdentifier returns 0 when no id has that name. For example, a fifth item
                // needs cardview_item_5 in the layout; otherwise findViewById gives null and
                // addView throws, which ends the loop through the catch with the earlier cards
                // already filled.
                int cardview_id = getResources().getIdentifier(cardview_id_name, "id", MainActivity.getInstance().getPackageName());
                CardView cardview = view.findViewById(cardview_id);

                // Inflated with no parent, since the card becomes its parent through addView.
                View child = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.include_price_store, null, false);
                ImageView IMG_item = child.findViewById(R.id.IMG_item);
                TextView TXT_text =  child.findViewById(R.id.TXT_text);
                TextView TXT_amount =  child.findViewById(R.id.TXT_amount);
                TextView TXT_extra =  child.findViewById(R.id.TXT_extra);

                // The flags overload of fromHtml exists from Android N on, and older versions use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    TXT_text.setText(Html.fromHtml(value.getString("text"), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    TXT_text.setText(Html.fromHtml(value.getString("text")));
                }

                // The amount is followed by the translated currency symbol, so "5" becomes "5"
                // plus a space and that symbol.
                TXT_amount.setText(value.getString("amount") +" "+ MainActivity.getInstance().xd.TR("price symbol"));
                Picasso.get().load(value.getString("img")).into(IMG_item);

                // The literal "empty" means no extra text; any other value is made visible as the
                // label.
                if (!value.getString("extra").equals("empty")){
                    TXT_extra.setVisibility(View.VISIBLE);
                    TXT_extra.setText(value.getString("extra"));
                }


                cardview.addView(child);

                // value is fixed for each pass of the loop, so each card's listener pays for its
                // own item's plan. A missing plan key is only printed.
                cardview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            MainActivity.getInstance().xd.go_to_pay(value.getString("plan"), MainActivity.getInstance().xd.get_username());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


               
            }


        }catch (Exception e){
            Log.e("==========>", e+"::::");
        }
    }

}
