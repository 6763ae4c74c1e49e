package org.evlato.virus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;

import org.evlato.virus.models.EventItem;
import org.evlato.virus.utils.ConfigHelper;

/**
 * Binds EventItem rows into `news_item` views. The same adapter class serves all four lists in
 * NewsFragment, and the `type` values 2 and 8 change how a row is shown.
 */
public class NewsRecyclerViewAdapter extends RecyclerView.Adapter<NewsRecyclerViewAdapter.MyViewHolder> {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout relativeLayout;
        public MyViewHolder(RelativeLayout v) {
            super(v);
            relativeLayout = v;
        }
    }

    /**
     * May be null. Only getItemCount guards against that; the bind code assumes a non-null list.
     */
    private ArrayList<EventItem> mDataset;
    /**
     * Taken from the parent on view creation. It is later cast to MainActivity for link opening
     * and used for string resources.
     */
    Context context;

    // Provide a suitable constructor (depends on the kind of dataset)
    public NewsRecyclerViewAdapter(ArrayList<EventItem> myDataset) {
        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        context = parent.getContext();
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.news_item, parent, false);

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int pos) {

        // Every branch below sets both the listener and the icon visibility, because recycled rows
        // keep whatever the previous item set.
        RelativeLayout relativeLayout = holder.relativeLayout.findViewById(R.id.news_item);

        // Check if there is specified link for item
        if (mDataset.get(pos).link != null && !mDataset.get(pos).link.equals("") && !mDataset.get(pos).link.equals("null")) {
            holder.relativeLayout.findViewById(R.id.item_more).setVisibility(View.VISIBLE);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // `pos` is captured at bind time. The link is read again when the row is
                    // clicked.
                    String link = mDataset.get(pos).link;
                    MainActivity activity = (MainActivity) context;
                    // A link that passes the check above but is not a valid URL still shows the
                    // "more" icon, and a click on it does nothing.
                    if (URLUtil.isValidUrl(link)) {
                        activity.openLink(link);
                    }
                }
            });
        } else {
            // Recycled views may still carry the listener of a previous item
            relativeLayout.setOnClickListener(null);
            ImageView im = holder.relativeLayout.findViewById(R.id.item_more);
            im.setVisibility(View.INVISIBLE);
        }

        TextView title = holder.relativeLayout.findViewById(R.id.item_title);
        String tStr = mDataset.get(pos).title;

        // Add new patient count to title
        if (mDataset.get(pos).type == 8) {
            if (mDataset.get(pos).info != null && mDataset.get(pos).info.size() > 0) {
                if (mDataset.get(pos).info.containsKey("number_of_patients")) {
                    tStr = tStr + " - " + mDataset.get(pos).info.get("number_of_patients");
                }
            }
        }
        title.setText(tStr);

        TextView date = holder.relativeLayout.findViewById(R.id.item_date);
        Date sDate = new Date(mDataset.get(pos).startDate  * 1000L);
        Date eDate = null;
        // An endDate of 0 or less means no end date, so eDate stays null.
        if (mDataset.get(pos).endDate > 0) {
            eDate = new Date(mDataset.get(pos).endDate  * 1000L);
        }

        ConfigHelper ch = new ConfigHelper();
        String dateStr = ch.dateToString(sDate, eDate);

        // Type 2 (flights) rows get the `flights_additional` text in front of the date.
        if (mDataset.get(pos).type == 2) {
            dateStr = context.getResources().getString(R.string.flights_additional) + " " + dateStr;
        }

        date.setText(dateStr);

        // Visibility is set in both branches because a recycled row may have been type 8 before.
        if (mDataset.get(pos).type == 8) {
            date.setVisibility(View.GONE);
        } else {
            date.setVisibility(View.VISIBLE);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        if (mDataset == null) {
            return 0;
        }
        return mDataset.size();
    }
}
