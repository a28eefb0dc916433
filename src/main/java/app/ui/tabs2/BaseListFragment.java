/*
 * Base list tab whose query, filter and empty-state hooks do nothing unless a subclass overrides
 * them.
 */
package app.ui.tabs2;

import androidx.fragment.app.Fragment;

public class BaseListFragment extends Fragment {

    public void onQueryChanged(String query) {
    }

    public void applyFilter(String query) {

    }

    public void updateEmptyState() {

    }
}
