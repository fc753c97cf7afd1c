/*
 * Supplies a ViewPager with promo banner pages whose look and tap action depend on each item's
 * "url" value. An item with a usable url shows an overlay, pads its image and, when tapped, opens
 * the url in whatever app handles it. Any other item hides the overlay and, when tapped, opens
 * DisplayImagesActivity with its deal id, product id and page index. instantiateItem adds each
 * page to the container and returns it as the page key, matched by identity in isViewFromObject
 * and removed in destroyItem.
 */
package app.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.tortenia.user.DisplayImagesActivity;
import com.tortenia.user.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class PromoBannerAdapter extends PagerAdapter {

    Context context;
    HashMap currentItem = new HashMap();
    ArrayList<HashMap<String, String>> items;
    LayoutInflater inflater;
    ImageView imageView;
    RelativeLayout overlayLayout;
    String label1;
    String label2;
    String label3;
    String label4;
    public PromoBannerAdapter(Context context, ArrayList items, String label1, String label2, String label3, String label4) {
        this.context = context;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        View itemView = inflater.inflate(R.layout.promo_banner, container, false);
        // currentItem is overwritten on each page build, so it holds the most recently built page,
        // not the page on screen.
        currentItem = (HashMap) items.get(position);
        imageView = (ImageView) itemView.findViewById(R.id.promo_des);
        overlayLayout=(RelativeLayout)itemView.findViewById(R.id.overlay_layout);

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // An item counts as linked when its "url" is neither empty nor the literal string "null";
        // every item needs a "url" entry, since isEmpty on a missing value throws
        // NullPointerException.
        if (!items.get(position).get("url").isEmpty() && !items.get(position).get("url").equals("") && !items.get(position).get("url").equals("null")) {
            overlayLayout.setVisibility(View.VISIBLE);
            Picasso.get().load(items.get(position).get("image")).into(imageView);
            // Padding shrinks the area the stretched image fills by 160 pixels on each side, while
            // unlinked pages keep the full area.
            imageView.setPadding(160, 160, 160, 160);
        } else {
            overlayLayout.setVisibility(View.GONE);
            Picasso.get().load(items.get(position).get("image")).into(imageView);

        }
        container.addView(itemView);
        itemView.setTag(position);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test is repeated at tap time and reads the item's url as it is then.
                if (!items.get(position).get("url").isEmpty() && !items.get(position).get("url").equals("") && !items.get(position).get("url").equals("null")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // If no installed app handles the URL, the tap does nothing.
                    i.setData(Uri.parse(items.get(position).get("url")));
                    try {
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                    }
                } else {
                    Intent myIntent = new Intent(context, DisplayImagesActivity.class);
                    myIntent.putExtra("dealid", items.get(position).get("dealid"));
                    myIntent.putExtra("pid", items.get(position).get("pid"));
                    // The page index comes from the view tag as a string, so page 3 is sent as
                    // "3".
                    myIntent.putExtra("position", "" + v.getTag());
                    context.startActivity(myIntent);
                }

            }
        });
        return itemView;
    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the promo_banner root to be a RelativeLayout.
        container.removeView((RelativeLayout) object);

    }
}
