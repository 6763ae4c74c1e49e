/*
 * Lists consumer survey entries in a RecyclerView. Each row shows the name with its check-in time,
 * an edit icon and a checkout label. Taps on either control go to the listener given at
 * construction, along with the ConsumerSurvey at that row's position. The caller's ArrayList is
 * read directly, so RecyclerView only redraws after the caller notifies the adapter of changes.
 */
package org.evlato.virus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;

import org.evlato.virus.models.ConsumerSurvey;

public class ConsumerSurveyRecyclerViewAdapter extends RecyclerView.Adapter<ConsumerSurveyRecyclerViewAdapter.MyViewHolder> {
    /**
     * The very list the caller passed in. It may be null, which getItemCount treats as empty.
     */
    private ArrayList<ConsumerSurvey> mDataset;
    /**
     * Set from the parent on each onCreateViewHolder, so it is null until the first row is
     * created.
     */
    Context context;

    ConsumerSurveyRecyclerViewAdapterListener consumerSurveyRecyclerViewAdapterListener;

    /**
     * Implemented by the hosting screen, with one callback for each tappable control in a row.
     */
    interface ConsumerSurveyRecyclerViewAdapterListener {
        void editConsumerSurvey(ConsumerSurvey consumerSurvey);

        void documentConsumerCheckout(ConsumerSurvey consumerSurvey);
    }

    public ConsumerSurveyRecyclerViewAdapter(ArrayList<ConsumerSurvey> myDataset, ConsumerSurveyRecyclerViewAdapterListener consumerSurveyRecyclerViewAdapterListener) {
        mDataset = myDataset;
        this.consumerSurveyRecyclerViewAdapterListener = consumerSurveyRecyclerViewAdapterListener;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout relativeLayout;

        public MyViewHolder(RelativeLayout v) {
            super(v);
            relativeLayout = v;
        }

    }

    @Override
    public ConsumerSurveyRecyclerViewAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // The cast requires consumer_item to have a RelativeLayout root; any other root throws
        // ClassCastException.
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.consumer_item, parent, false);

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ConsumerSurveyRecyclerViewAdapter.MyViewHolder holder, final int pos) {
        ImageView imgButton;
        imgButton = holder.relativeLayout.findViewById(R.id.edit_click);
        // Listeners are set on every bind, replacing those left from the row a recycled holder
        // showed before.
        imgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The item is fetched when tapped, using the position fixed at bind time.
                ConsumerSurvey consumerSurvey = mDataset.get(pos);
                consumerSurveyRecyclerViewAdapterListener.editConsumerSurvey(consumerSurvey);
            }
        });
        TextView checkoutLabel;
        checkoutLabel = holder.relativeLayout.findViewById(R.id.checkout);
        checkoutLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ConsumerSurvey consumerSurvey = mDataset.get(pos);
                consumerSurveyRecyclerViewAdapterListener.documentConsumerCheckout(consumerSurvey);
            }
        });


        TextView textView = holder.relativeLayout.findViewById(R.id.item_title);
        // check_in is taken as milliseconds since the epoch and shown in the device's default time
        // zone.
        long time = mDataset.get(pos).check_in;
        Date date = new Date(time);
        // Fields are not zero-padded, so 9 h 5 min 3 s shows as "9:5:3" and the row reads "Name -
        // 9:5:3".
        String txt = "" + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds();
        textView.setText(mDataset.get(pos).name + " - " + txt);

    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        if (mDataset == null) {
            return 0;
        }

        return mDataset.size();
    }
}
