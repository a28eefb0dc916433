/*
 * Lists ProviderItem entries as rows of three text fields: id, name and privacy-policy URL. Rows
 * are recycled, with their text views cached in a holder stored in the view tag. Item ids are
 * simply positions, so they change whenever the list is reordered.
 */
package app.schedule;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvetec.mobile.epg.android.free.R;

import java.util.List;

public class ProviderListAdapter extends BaseAdapter {
    public List<ProviderItem> providers;
    public LayoutInflater inflater;

    public ProviderListAdapter(Activity main, List<ProviderItem> listData) {
        inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        providers = listData;
    }

    @Override
    public int getCount() {
        return providers.size();
    }

    @Override
    public Object getItem(int position) {
        return providers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View lView, ViewGroup parent) {
        ProviderViewHolder holder;
        if (lView == null) {
            // Inflated only when no recycled view is offered. The three lookups then run once per
            // row view.
            lView = inflater.inflate(R.layout.adproviderlistlistviewrow, parent, false);
            holder = new ProviderViewHolder();

            holder.idView = lView.findViewById(R.id.ProviderID);
            holder.nameView = lView.findViewById(R.id.ProviderName);
            holder.urlView = lView.findViewById(R.id.ProviderPrivacyPolicyUrl);

            lView.setTag(holder);
        } else {
            holder = (ProviderViewHolder) lView.getTag();
        }

        ProviderItem item = providers.get(position);
        // A null entry skips binding, so a recycled row keeps whatever text it already had.
        if (item != null) {
            holder.idView.setText(item.id);
            holder.nameView.setText(item.name);
            holder.urlView.setText(item.privacyPolicyUrl);
        }
        return lView;
    }

    /**
     * Holds the three text views found when the row is inflated.
     */
    public static class ProviderViewHolder {
        public TextView idView;
        public TextView nameView;
        public TextView urlView;
    }
}
