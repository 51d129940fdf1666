/*
 * Abstract base for fragments that show a fixed list of tappable rows. Each row is inflated from
 * one row layout and filled from four parallel arrays that subclasses supply, where index i in
 * every array describes the same row. onCreateView inflates the container and resets the row list.
 * Subclasses then call createRow once per index in their own onViewCreated and call the base
 * onViewCreated last, which runs onRowsBound so they can adjust the finished rows. A tapped row
 * reports the title at its index to whatever Listener is set.
 */
package com.alronor.headset.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alronor.headset.R;
import com.alronor.headset.common.AppLog;
import com.alronor.headset.common.TypefaceCache;

import java.util.ArrayList;

public abstract class ControlListFragment extends Fragment {
    /**
     * Receives row taps; while it is null, taps do nothing.
     */
    private Listener listener;
    /**
     * One Row per createRow call, in call order, so rows.get(i) is the row for index i as long as
     * subclasses create indexes 0, 1, 2 and so on in order.
     */
    public ArrayList<Row> rows;
    private int rowHeight;
    private View rootView;

    public interface Listener {

        public void onRowSelected(String title);
    }

    public ControlListFragment() {
        super();
    }

    /**
     * Keeps the views looked up in one inflated row, so subclasses can restyle or toggle them
     * later without searching the hierarchy again.
     */
    public class Row {

        public LinearLayout rowLayout;
        public LinearLayout imageLayout;
        public LinearLayout valueLayout;
        public TextView titleView;
        public TextView detailsView;
        public ImageView iconView;
        public CheckBox checkBox;

        public Row(LinearLayout rowLayout, LinearLayout imageLayout, LinearLayout valueLayout,
                   TextView titleView, TextView detailsView, ImageView iconView, CheckBox checkBox) {
            this.rowLayout = rowLayout;
            this.imageLayout = imageLayout;
            this.valueLayout = valueLayout;
            this.titleView = titleView;
            this.detailsView = detailsView;
            this.iconView = iconView;
            this.checkBox = checkBox;
        }
    }

    /**
     * Inflating with a null parent drops the layout params of the row XML root, so the params set
     * here are the only ones the row has. Weight 1 makes rows share spare height equally in a
     * vertical LinearLayout.
     */
    public View createRowContainer(int height) {
        View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.headset_item_row, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

        params.weight = 1.0f;
        rowView.setLayoutParams(params);

        return rowView;
    }

    /**
     * Reads position index from getNames, getDetails and getIcons, so each array needs more than
     * index entries or an ArrayIndexOutOfBoundsException is thrown. state only sets whether the
     * row layout starts enabled.
     */
    public View createRow(final int index, boolean state, int rowHeight) {
        View rowView = createRowContainer(rowHeight);

        LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.controlLayout);
        LinearLayout imageLayout = (LinearLayout) rowView.findViewById(R.id.controlImageView_view);
        LinearLayout valueLayout = (LinearLayout) rowView.findViewById(R.id.control_checkbox_value_view);
        TextView titleTextView = (TextView) rowView.findViewById(R.id.control_title);
        TextView detailsTextView = (TextView) rowView.findViewById(R.id.control_details);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.controlImageView);
        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.control_checkbox_value);

        titleTextView.setTypeface(TypefaceCache.loadTypeface(getActivity(), getResources().getString(R.string.font_name)));
        detailsTextView.setTypeface(TypefaceCache.loadTypeface(getActivity(), getResources().getString(R.string.font_name)));
        titleTextView.setText(getNames()[index]);
        detailsTextView.setText(getDetails()[index]);
        imageView.setBackgroundResource(getIcons()[index]);
        rowLayout.setEnabled(state);
        // The handler captures index and reads the listener field at tap time, so setListener may
        // be called after the row exists. The reported title comes from getTitles, not from the
        // displayed name.
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRowSelected(getTitles()[index]);
                }
            }
        });
        // Needs the list made in onCreateView; rows are appended in call order.
        rows.add(new Row(rowLayout, imageLayout, valueLayout, titleTextView, detailsTextView, imageView, checkBox));
        return rowView;
    }

    /**
     * Runs once after the subclass has created its rows; empty by default.
     */
    public void onRowsBound() {
    }

    abstract String[] getTitles();

    abstract String[] getNames();

    abstract String[] getDetails();

    abstract int[] getIcons();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("onCreateView");

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.headset_container, container, false);
        // A fresh list on each view creation, so rows of a destroyed view do not linger and
        // indexes restart at zero.
        rows = new ArrayList<Row>();
        // 62dp converted to pixels
        rowHeight = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, getResources().getDisplayMetrics());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subclasses add their rows before calling this, so the hook sees the full list.
        onRowsBound();
    }

}
