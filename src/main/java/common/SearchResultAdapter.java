package common;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tortenia.user.R;

import java.util.ArrayList;

/**
 * List adapter for the search screen. The list mixes SectionHeaderItem rows, which show their
 * title and cannot be tapped, and SearchItem rows, which show the name, the deal count and the
 * logo.
 */
public class SearchResultAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SECTION = 1;

    Context context;
    ArrayList items;
    LayoutInflater inflater;
    Typeface typeface;

    public SearchResultAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    // Header rows are not enabled, so a tap on them never reaches the click handler, which treats
    // every row it gets as a SearchItem.
    @Override
    public boolean isEnabled(int position) {
        return !isSection(position);
    }

    private boolean isSection(int position) {
        return ((SearchListItem) items.get(position)).isSection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A caller may hand back a row of the other kind (fitListViewHeight passes the previous
        // row), so convertView is reused only when its tag says it is of the same kind.
        if (isSection(position)) {
            SectionHeaderItem header = (SectionHeaderItem) items.get(position);
            View row = convertView;
            if (row == null || !Integer.valueOf(TYPE_SECTION).equals(row.getTag())) {
                row = inflater.inflate(R.layout.deal_search_section_header, parent, false);
                row.setTag(TYPE_SECTION);
            }
            TextView title = (TextView) row.findViewById(R.id.search_section_title);
            title.setTypeface(typeface);
            title.setText(header.title);
            return row;
        }

        SearchItem item = (SearchItem) items.get(position);
        View row = convertView;
        if (row == null || !Integer.valueOf(TYPE_ITEM).equals(row.getTag())) {
            row = inflater.inflate(R.layout.deal_search_result_item, parent, false);
            row.setTag(TYPE_ITEM);
        }
        ImageView logo = (ImageView) row.findViewById(R.id.search_item_logo);
        TextView name = (TextView) row.findViewById(R.id.search_item_name);
        TextView count = (TextView) row.findViewById(R.id.search_item_count);

        name.setTypeface(typeface);
        count.setTypeface(typeface);
        name.setText(item.categoryName);
        if (item.dealCount != null && !item.dealCount.equals("")) {
            count.setVisibility(View.VISIBLE);
            count.setText(context.getString(R.string.search_deal_count, item.dealCount));
        } else {
            count.setVisibility(View.GONE);
        }
        if (item.logo != null && !item.logo.equals("")) {
            Picasso.get().load(item.logo).into(logo);
        } else {
            Picasso.get().cancelRequest(logo);
            logo.setImageResource(R.drawable.logo_placeholder);
        }
        return row;
    }
}
