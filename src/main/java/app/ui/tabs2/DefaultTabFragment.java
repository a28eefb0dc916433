/*
 * Placeholder tab that only inflates a fixed layout and keeps the base class's empty query, filter
 * and empty-state hooks.
 */
package app.ui.tabs2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvetec.mobile.epg.android.free.R;

public class DefaultTabFragment extends BaseListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.maintab_fragment_default, container, false);
        return root;
    }
}
