// Stand-in for material-drawer's DrawerView (navigation drawer widget, not served; the library's names as the code calls them): a profile header above a list of entries.
package com.heinrichreimersoftware.material_drawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.heinrichreimersoftware.material_drawer.structure.DrawerItem;
import com.heinrichreimersoftware.material_drawer.structure.DrawerProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Views are built in code. The profile row carries the app's id {@code mdLayoutProfile} and stays
 * hidden until a profile is set; it holds the avatar (click: the profile listener's onAvatarClick()),
 * the name and description (click: onClick()) and the switch, hidden until the caller shows it.
 */
public class DrawerView extends LinearLayout {

    private final List<DrawerItem> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    private final LinearLayout profileView;
    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView descriptionView;
    private final SwitchCompat switchView;
    private DrawerProfile profile;

    public DrawerView(Context context) {
        this(context, null);
    }

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }

        profileView = new LinearLayout(context);
        profileView.setId(getResources().getIdentifier("mdLayoutProfile", "id", context.getPackageName()));
        profileView.setGravity(Gravity.CENTER_VERTICAL);
        profileView.setPadding(dp(16), dp(24), dp(16), dp(16));
        profileView.setVisibility(GONE);
        avatarView = new ImageView(context);
        profileView.addView(avatarView, new LayoutParams(dp(48), dp(48)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(dp(16), 0, dp(16), 0);
        nameView = new TextView(context);
        nameView.setTextColor(Color.WHITE);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        descriptionView = new TextView(context);
        descriptionView.setTextColor(0xB3FFFFFF);
        texts.addView(nameView);
        texts.addView(descriptionView);
        profileView.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        switchView = new SwitchCompat(context);
        switchView.setVisibility(GONE);
        profileView.addView(switchView);
        addView(profileView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profile != null && profile.getOnProfileClickListener() != null) {
                    profile.getOnProfileClickListener().onAvatarClick(profile);
                }
            }
        });
        texts.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profile != null && profile.getOnProfileClickListener() != null) {
                    profile.getOnProfileClickListener().onClick(profile);
                }
            }
        });

        ListView listView = new ListView(context);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DrawerItem item = items.get(position);
                if (item.getOnItemClickListener() != null) {
                    item.getOnItemClickListener().onClick(item, position);
                }
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setProfile(DrawerProfile profile) {
        this.profile = profile;
        avatarView.setImageDrawable(profile.getAvatar());
        profileView.setBackgroundDrawable(profile.getBackground());
        nameView.setText(profile.getName());
        descriptionView.setText(profile.getDescription());
        profileView.setVisibility(VISIBLE);
    }

    public DrawerProfile getProfile() {
        return profile;
    }

    public void clearItems() {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    public void addItems(List<DrawerItem> newItems) {
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public SwitchCompat getSwitchView() {
        return switchView;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DrawerItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !items.get(position).isHeader();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).isHeader() ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DrawerItem item = items.get(position);
            if (item.isHeader()) {
                if (convertView != null) {
                    return convertView;
                }
                View line = new View(getContext());
                line.setBackgroundColor(0x1F000000);
                line.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
                return line;
            }
            TextView row = convertView != null ? (TextView) convertView : new TextView(getContext());
            row.setMinHeight(dp(48));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setCompoundDrawablePadding(dp(32));
            if (item.getImage() != null) {
                item.getImage().setBounds(0, 0, dp(24), dp(24));
            }
            row.setCompoundDrawables(item.getImage(), null, null, null);
            row.setText(item.getTextPrimary());
            row.setTextColor(0xDE000000);
            row.setTypeface(item.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            row.setBackgroundColor(item.isSelected() ? 0x14000000 : Color.TRANSPARENT);
            return row;
        }
    }
}
