/*
 * List adapter that draws each OneComment as a bubble. The row layout's comment TextView gets the
 * text and a side colour, and the row's gravity puts it left or right.
 */
package ir.evrimex.app.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrimex.app.R;
import ir.evrimex.app.function.OneComment;

/**
 * Shows each OneComment as a bubble; left and right bubbles differ in side and colour.
 */
public class DiscussArrayAdapter extends ArrayAdapter<OneComment> {
    private final int layout;

    public DiscussArrayAdapter(Context context, int layout) {
        super(context, layout);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout's root must be a LinearLayout or the cast fails. Recycled rows get their
        // text, colour and gravity set again, so nothing from their previous item remains.
        LinearLayout row = (LinearLayout) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false));
        OneComment comment = getItem(position);
        TextView text = row.findViewById(R.id.comment);
        text.setText(comment.comment);
        text.setBackgroundResource(comment.left ? R.color.bubble_left : R.color.bubble_right);
        row.setGravity(comment.left ? Gravity.LEFT : Gravity.RIGHT);
        return row;
    }
}
