/*
 * A TextView that shows plain text with emoticons drawn as inline images. setEmojiText escapes the
 * text, rewrites each known emoticon into an img tag and parses the result with Html.fromHtml.
 * During that parse, the image getter maps each tag's source to a drawable named with the
 * "emoticon_" prefix and sizes it from emojiSize. The size is only read while text is being set,
 * so setEmojiSize affects text set after it, not text already shown.
 */
package com.tallatix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class EmojiTextView extends TextView {

    private Context context;
    /**
     * Square image side in density-independent pixels; both constructors start it at 20.
     */
    private int emojiSize;

    /**
     * Built at field initialization, before the constructor stores context, but getDrawable only
     * runs later inside Html.fromHtml, by which point context is set.
     */
    private Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            int id;
            // The source is always one of the fixed names written by convertEmoticons, because
            // user "<" is escaped first, so "smile" resolves to the drawable "emoticon_smile". A
            // name with no matching resource gives id 0, which getDrawable then rejects with
            // Resources.NotFoundException.
            id = getResources().getIdentifier("emoticon_" + source, "drawable",
                    context.getPackageName());

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            Drawable d = EmojiTextView.this.getResources().getDrawable(id);

            // Converts dp to pixels with round-to-nearest; for example, density 2.0 and emojiSize
            // 20 give 40.0 + 0.5 = 40.5, which truncates to 40 px on each side. Without bounds the
            // drawable would take no space.
            d.setBounds(0, 0,
                    (int) ((displayMetrics.density * Float.valueOf(emojiSize)) + 0.5f),
                    (int) ((displayMetrics.density * Float.valueOf(emojiSize)) + 0.5f));

            return d;
        }
    };

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept for the image getter, which needs the package name and display metrics.
        this.context = context;
        this.emojiSize = 20;
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.emojiSize = 20;
    }

    /**
     * Null clears the view rather than failing inside the escaping and replacing steps.
     */
    public void setEmojiText(String text) {
        if (text != null) {
            // No tag handler is passed, so only tags Html handles itself take effect; here those
            // are the generated img tags and escaped text.
            setText(Html.fromHtml(convertEmoticons(text), imageGetter, null));
        } else {
            setText("");
        }
    }

    public int getEmojiSize() {
        return emojiSize;
    }

    /**
     * Takes effect on the next setEmojiText call; the value is in dp.
     */
    public void setEmojiSize(int emojiSize) {
        this.emojiSize = emojiSize;
    }

    // Escapes "<" so the text is not read as HTML, then turns emoticons into image tags
    private String convertEmoticons(String text) {
        // Escaping "<" must run first, or the img tags added below would be escaped too; it is
        // also why the heart pattern matches "&lt;3" and not "<3". Spaces are doubled, so two
        // emoticons one space apart each have a space of their own to match; the HTML parse shows
        // a run of spaces as one.
        return text.replaceAll("<", "&lt;").replace(" ", "  ")
                .replaceAll("(?:^| ):\\)(?: |$)", " <img src=\"smile\"/> ")
                .replaceAll("(?:^| ):-\\)(?: |$)", " <img src=\"smile\"/> ")
                .replaceAll("(?:^| ):D(?: |$)", " <img src=\"smilebig\"/> ")
                .replaceAll("(?:^| ):-D(?: |$)", " <img src=\"smilebig\"/> ")
                .replaceAll("(?:^| );\\)(?: |$)", " <img src=\"wink\"/> ")
                .replaceAll("(?:^| );-\\)(?: |$)", " <img src=\"wink\"/> ")
                .replaceAll("(?:^| ):\\((?: |$)", " <img src=\"sad\"/> ")
                .replaceAll("(?:^| ):'\\((?: |$)", " <img src=\"weep\"/> ")
                .replaceAll("(?:^| ):-\\((?: |$)", " <img src=\"sad\"/> ")
                .replaceAll("(?:^| )&lt;3(?: |$)", " <img src=\"love\"/> ")
                .replaceAll("(?:^| ):o(?: |$)", " <img src=\"shock\"/> ")
                .replaceAll("(?:^| ):O(?: |$)", " <img src=\"shock\"/> ")
                .replaceAll("(?:^| ):-O(?: |$)", " <img src=\"shock\"/> ")
                .replaceAll("(?:^| ):-o(?: |$)", " <img src=\"shock\"/> ")
                .replaceAll("(?:^| ):-\\*(?: |$)", " <img src=\"kiss\"/> ")
                .replaceAll("(?:^| ):\\*(?: |$)", " <img src=\"kiss\"/> ")
                .replaceAll("(?:^| ):-!(?: |$)", " <img src=\"drool\"/> ")
                .replaceAll("(?:^| ):-\\[(?: |$)", " <img src=\"shame\"/> ")
                .replaceAll("(?:^| ):\\[(?: |$)", " <img src=\"shame\"/> ")
                .replaceAll("(?:^| )O:-\\)(?: |$)", " <img src=\"angel\"/> ")
                .replaceAll("(?:^| )O:\\)(?: |$)", " <img src=\"angel\"/> ")
                .replaceAll("(?:^| ):\\$(?: |$)", " <img src=\"moneymouth\"/> ")
                .replaceAll("(?:^| ):-\\$(?: |$)", " <img src=\"moneymouth\"/> ")
                .replaceAll("(?:^| ):-/(?: |$)", " <img src=\"thinking\"/> ")
                .replaceAll("(?:^| ):/(?: |$)", " <img src=\"thinking\"/> ")
                .replaceAll("(?:^| ):-\\\\(?: |$)", " <img src=\"thinking\"/> ")
                .replaceAll("(?:^| ):\\\\(?: |$)", " <img src=\"thinking\"/> ")
                .replaceAll("(?:^| )x-\\((?: |$)", " <img src=\"angry\"/> ")
                .replaceAll("(?:^| )B-\\)(?: |$)", " <img src=\"sunglasses\"/> ")
                .replaceAll("(?:^| ):P(?: |$)", " <img src=\"tongue\"/> ")
                .replaceAll("(?:^| ):-P(?: |$)", " <img src=\"tongue\"/> ")
                .replaceAll("(?:^| ):\\|(?: |$)", " <img src=\"neutral\"/> ")
                .replaceAll("(?:^| ):-\\|(?: |$)", " <img src=\"neutral\"/> ");
    }
}
