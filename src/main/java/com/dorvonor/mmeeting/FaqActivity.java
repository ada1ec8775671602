/*
 * Shows a list of frequently asked questions, where each row pairs the entries at the same index
 * of the string arrays faq_title and faq_content. The adapter takes its row count from the title
 * array, so the content array needs at least as many entries.
 */
package com.dorvonor.mmeeting;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class FaqActivity extends WoodHeaderActivity {
    private String[] faqTitles;
    private String[] faqContents;
    private ListView faqListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_faq);
        this.setTitle(R.string.faq);
        Resources res = getResources();
        faqTitles = res.getStringArray(R.array.faq_title);
        faqContents = res.getStringArray(R.array.faq_content);

        faqListView = (ListView) findViewById(R.id.faq_list);
        faqListView.setAdapter(new FaqListAdapter(this));
    }

    /**
     * Cached views of one row, kept as the row's tag so recycled rows skip findViewById.
     */
    final class Holder {
        TextView faqTitle;
        TextView faqContent;
    }

    /**
     * Rows are positions in the title array; the item is the title string and the id is the
     * position itself.
     */
    private class FaqListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public FaqListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return faqTitles.length;
        }

        @Override
        public Object getItem(int position) {
            return faqTitles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is given, taking its views from the Holder in its tag;
         * otherwise it inflates a new row and tags it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String aTitle = faqTitles[position];
            String aContent = faqContents[position];
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = inflater.inflate(R.layout.item_faq, null);
                holder.faqTitle = (TextView) convertView.findViewById(R.id.faq_title);
                holder.faqContent = (TextView) convertView.findViewById(R.id.faq_content);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.faqTitle.setText(aTitle);
            holder.faqContent.setText(aContent);
            return convertView;
        }
    }
}
