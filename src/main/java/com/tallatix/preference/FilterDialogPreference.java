/*
 * A dialog preference that edits the notification filter list, stored as one comma-separated
 * string under pref_notification_filter. Creating the dialog view parses that string into the
 * filters list and shows each entry as a tag. Deleting a tag removes it from the list, and the add
 * button appends new text that is trimmed, free of commas, non-empty and not already present. Only
 * a positive close writes the list back, so cancelling discards every add and delete made in the
 * dialog.
 */
package com.tallatix.preference;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.tallatix.R;
import com.tallatix.view.NamedItem;
import com.tallatix.view.TagCloudLinkView;

import java.util.ArrayList;
import java.util.List;

public class FilterDialogPreference extends DialogPreference {

    /**
     * A working copy that is rebuilt from the stored string each time the dialog view is created
     * and saved only on a positive close.
     */
    private List<String> filters = new ArrayList<>();

    private Context context;

    public FilterDialogPreference(Context context) {
        super(context);
        this.context = context;
    }

    public FilterDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FilterDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public FilterDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    protected View onCreateDialogView() {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_filter, null);
        String filterString = PreferenceHelper.getStringOr(context, "pref_notification_filter", "");

        filters = parseFilters(filterString);

        final TagCloudLinkView tagCloud = (TagCloudLinkView) view.findViewById(R.id.dialog_filter_tagcloud);
        tagCloud.clearTags();
        for (String tag : filters) {
            // Every tag gets id 0, and deletion removes the first list entry equal to the tag's
            // title.
            tagCloud.addTag(new NamedItem(0, tag));
        }
        tagCloud.refresh();
        tagCloud.setOnTagDeleteListener(new TagCloudLinkView.OnTagDeleteListener() {
            @Override
            public void onTagDelete(NamedItem tag, int position) {
                filters.remove(tag.getTitle());
            }
        });

        final EditText inputField = (EditText) view.findViewById(R.id.dialog_filter_input);
        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Forces the soft keyboard visible once the input field gains focus.
                if (hasFocus) getDialog().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        ImageButton button = (ImageButton) view.findViewById(R.id.dialog_filter_button);
        // The button background is cast to GradientDrawable to tint it with the accent color, so
        // the layout must give the button that kind of background.
        GradientDrawable shape = (GradientDrawable) button.getBackground();
        shape.setColor(context.getResources().getColor(R.color.app_color_accent));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commas are stripped because they separate entries in the stored string, so
                // typing "a,b " adds the single filter ab.
                String newFilter = inputField.getText().toString().trim().replaceAll(",", "");
                boolean filterExists = false;

                for (String filter : filters) {
                    if (filter.equals(newFilter)) {
                        filterExists = true;
                    }
                }

                // The duplicate check is exact and case-sensitive, so Spam and spam can both be
                // added.
                if (!filterExists && !TextUtils.isEmpty(newFilter)) {
                    filters.add(newFilter);
                    tagCloud.addTag(new NamedItem(0, newFilter));
                    tagCloud.refresh();
                    inputField.setText("");
                }
            }
        });

        return view;
    }

    private List<String> parseFilters(String filterString) {
        List<String> result = new ArrayList<String>();

        // Empty pieces from doubled, leading or trailing commas are skipped and repeats are
        // dropped. For example, "a,,b,a," gives [a, b], and an empty stored string gives an empty
        // list.
        for (String filter : filterString.split(",")) {
            if (!TextUtils.isEmpty(filter) && !result.contains(filter)) {
                result.add(filter);
            }
        }
        return result;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            String filterString = "";

            // Each entry gets a trailing comma, so [a, b] is saved as "a,b,", and parseFilters
            // ignores the empty last piece when reading it back.
            for (String filter : filters) {
                filterString += filter + ",";
            }

            PreferenceHelper.setString(context,"pref_notification_filter", filterString);
        }
    }
}
