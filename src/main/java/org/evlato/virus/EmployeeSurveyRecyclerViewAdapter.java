/*
 * Shows employee survey entries as rows of name and check-in time. Each row has an edit icon that
 * passes the EmployeeSurvey at its position to the listener given at construction. The adapter
 * follows the consumer one but has only the edit callback and inflates employeee_item. The
 * caller's list is used directly, not copied.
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

import org.evlato.virus.models.EmployeeSurvey;

public class EmployeeSurveyRecyclerViewAdapter extends RecyclerView.Adapter<EmployeeSurveyRecyclerViewAdapter.MyViewHolder> {
    private ArrayList<EmployeeSurvey> mDataset;
    /**
     * Taken from the parent in onCreateViewHolder and null before the first row is created.
     */
    Context context;

    EmployeeSurveyRecyclerViewAdapterListener employeeSurveyRecyclerViewAdapterListener;

    /**
     * A single callback; the hosting screen decides what editing does.
     */
    interface EmployeeSurveyRecyclerViewAdapterListener {
        void editEmployeeSurvey(EmployeeSurvey employeeSurvey);
    }

    public EmployeeSurveyRecyclerViewAdapter(ArrayList<EmployeeSurvey> myDataset, EmployeeSurveyRecyclerViewAdapterListener employeeSurveyRecyclerViewAdapterListener) {
        mDataset = myDataset;
        this.employeeSurveyRecyclerViewAdapterListener = employeeSurveyRecyclerViewAdapterListener;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout relativeLayout;

        public MyViewHolder(RelativeLayout v) {
            super(v);
            relativeLayout = v;
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // employeee_item must have a RelativeLayout root for this cast to succeed.
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.employeee_item, parent, false);

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int pos) {
        ImageView imgButton;
        imgButton = holder.relativeLayout.findViewById(R.id.edit_click);
        // Rebinding replaces any listener left from an earlier use of the recycled holder.
        imgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the list at tap time, with pos fixed when the row was bound.
                EmployeeSurvey employeeSurvey = mDataset.get(pos);
                employeeSurveyRecyclerViewAdapterListener.editEmployeeSurvey(employeeSurvey);
            }
        });
        TextView textView = holder.relativeLayout.findViewById(R.id.item_title);
        // Treated as epoch milliseconds and split into hours, minutes and seconds in the default
        // time zone.
        long time = mDataset.get(pos).check_in;
        Date date = new Date(time);
        // No zero padding: 14:07:09 prints as "14:7:9".
        String txt = "" + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds();
        textView.setText(mDataset.get(pos).name + " - " + txt);

    }


    @Override
    public int getItemCount() {
        // No list means no rows.
        if (mDataset == null) {
            return 0;
        }

        return mDataset.size();
    }
}
