/*
 * Shows a list of question-and-answer pairs in a RecyclerView: each FAQModel in the list given to
 * the constructor becomes one layout_faq_item row, and its question and answer are copied into two
 * text views when that row is bound.
 */
package com.brarenor.witsandroidapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.FAQModel;

import java.util.ArrayList;

public class FAQAdapter extends RecyclerView.Adapter<FAQAdapter.ViewHolder> {
    Context context;
    ArrayList<FAQModel> faqsList;

    /**
     * Holds the row's two text views so that binding does not search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvQns;
        TextView tvAns;

        public ViewHolder(View itemView) {
            super(itemView);
            tvQns = (TextView) itemView.findViewById(R.id.tvQns);
            tvAns = (TextView) itemView.findViewById(R.id.tvAnswer);
        }
    }

    public FAQAdapter(Context context, ArrayList<FAQModel> faqModels) {
        this.context = context;
        this.faqsList = faqModels;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_faq_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The position indexes straight into faqsList, so any change to the list has to be
        // reported to the adapter before the next bind.
        FAQModel faqModel = faqsList.get(position);
        holder.tvQns.setText(faqModel.getQuestion());
        holder.tvAns.setText(faqModel.getAnswer());
    }

    @Override
    public int getItemCount() {
        return faqsList.size();
    }
}
