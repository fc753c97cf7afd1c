/*
 * Supplies a ViewPager with one page per item map: each page inflates the banner layout and loads
 * that map's "image" value, unprefixed, into its image view through Picasso. instantiateItem adds
 * the page to the container and returns the view itself as the page key, so isViewFromObject
 * matches pages by identity and destroyItem removes that same view.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.tortenia.user.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class BannerPagerAdapter extends PagerAdapter {

    Context context;
    HashMap currentItem = new HashMap();
    ArrayList<HashMap<String, String>> items;
    LayoutInflater inflater;
    ImageView imageView;

    public BannerPagerAdapter(Context context, ArrayList items) {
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
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = inflater.inflate(R.layout.tag_vertical_banner, container, false);
        currentItem = (HashMap) items.get(position);
        imageView = (ImageView) itemView.findViewById(R.id.promo_des);

        // FIT_CENTER scales the whole image to fit inside the view while keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Picasso.get().load(items.get(position).get("image")).into(imageView);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the banner layout's root to be a RelativeLayout.
        container.removeView((RelativeLayout) object);

    }
}
