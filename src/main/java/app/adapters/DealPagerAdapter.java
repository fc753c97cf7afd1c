/*
 * Supplies a ViewPager with deal image pages: each page loads its item's "image" value into a
 * stretched image view, and a tap opens DisplayImagesActivity. instantiateItem adds the page to
 * the container and returns it as the page key, matched by identity in isViewFromObject and
 * removed in destroyItem.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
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

public class DealPagerAdapter extends PagerAdapter {

    Context context;
    HashMap currentItem = new HashMap();
    ArrayList<HashMap<String, String>> items;
    LayoutInflater inflater;
    ImageView imageView;


    public DealPagerAdapter(Context context, ArrayList items) {
        this.context = context;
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
    public Object instantiateItem(ViewGroup container, final int position) {

        View itemView = inflater.inflate(R.layout.promo_banner, container, false);
        currentItem = (HashMap) items.get(position);
        imageView = (ImageView) itemView.findViewById(R.id.promo_des);

        // FIT_XY stretches the image to the page's size without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Picasso.get().load(items.get(position).get("image")).into(imageView);

        container.addView(itemView);
        // The tag carries the page index to the click handler, which sends it as a string, so page
        // 2 becomes "2".
        itemView.setTag(position);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(context, DisplayImagesActivity.class);
                // The extras carry the item's "dealid" and "pid" strings; a missing key sends
                // null.
                myIntent.putExtra("dealid", items.get(position).get("dealid"));
                myIntent.putExtra("pid", items.get(position).get("pid"));
                myIntent.putExtra("position", "" + v.getTag());
                context.startActivity(myIntent);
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
