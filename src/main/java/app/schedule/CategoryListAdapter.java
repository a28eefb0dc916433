/*
 * Supplies ListView rows for CategoryItem entries, each with a number, name, description, logo and
 * visibility switch. getView reuses recycled rows through a holder kept in the view's tag. On each
 * bind it first resets the logo to a placeholder, then loads a remote logo when logoUrl is not
 * empty. The switch is set off for numbers listed in hiddenIds. hiddenIds is public and read on
 * every bind, so after changing it the caller has to refresh the list (for example with
 * notifyDataSetChanged) before switches show the new state.
 */
package app.schedule;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.core.content.ContextCompat;

import com.lanvetec.mobile.epg.android.free.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends BaseAdapter {
    public List<CategoryItem> categories;
    public LayoutInflater inflater;
    public Activity activity;
    public boolean whiteIcons;
	/**
	 * Category numbers whose switch is drawn off. The test is a plain contains, so a number listed
	 * twice behaves the same as once.
	 */
	public List<String> hiddenIds = new ArrayList<>();
	public DisplayImageOptions imageOptions;

	public CategoryListAdapter(Activity main, List<CategoryItem> listData, boolean whiteIcons) {
		// One options object serves every row: images are cached in memory only, never on disk,
		// and EXIF orientation is ignored.
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(false);
		optionsBuilder.considerExifParams(false);
		imageOptions = optionsBuilder.build();
		activity = main;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.categories = listData;
		this.whiteIcons = whiteIcons;
	}

	public int getCount() {
		return categories.size();
	}

	public Object getItem(int position) {
		return categories.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		CategoryViewHolder holder;
		if (view == null) {
			// A row is inflated only when the list offers no recycled view. The five child lookups
			// then run once and are kept in the holder.
			view = inflater.inflate(R.layout.categorylistlistviewrow, parent, false);
			holder = new CategoryViewHolder();

			holder.numberView = view.findViewById(R.id.CategoryNo);
			holder.nameView = view.findViewById(R.id.CategoryName);
			holder.descriptionView = view.findViewById(R.id.Description);
			holder.logoView = view.findViewById(R.id.CategoryLogo);
			holder.visibilitySwitch = view.findViewById(R.id.VisibilityButton);

			view.setTag(holder);
		} else
			holder = (CategoryViewHolder) view.getTag();

		CategoryItem cat = categories.get(position);
		if (cat != null) {
			// The placeholder is set on every bind so that a recycled row does not keep showing
			// the previous category's logo while the new one loads. The tag records which drawable
			// id is shown.
			holder.logoView.setImageResource(R.drawable.baseline_label_black_48);
			holder.logoView.setTag(R.drawable.baseline_label_black_48);

			// With dark icons the placeholder is tinted in the primary colour. With white icons no
			// filter is set here.
			if (whiteIcons == false)
				holder.logoView.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

			// logoUrl must not be null. The filter is cleared first so that the loaded logo keeps
			// its own colours and is not tinted.
			if (cat.logoUrl.equals("") == false) {
				holder.logoView.setColorFilter(null);
				ImageLoader.getInstance().displayImage(cat.logoUrl, holder.logoView, imageOptions);
			}

			holder.numberView.setText(cat.number);
			holder.nameView.setText(cat.name);
			holder.descriptionView.setText(cat.description);

			if (hiddenIds.contains(cat.number))
				holder.visibilitySwitch.setChecked(false);
			else
				holder.visibilitySwitch.setChecked(true);

			// A row with an empty number keeps its space but hides its logo and switch, because
			// INVISIBLE is used rather than GONE. Both are set visible again in the other branch,
			// since a recycled row may still be hidden.
			if (cat.number.equals("")) {
				holder.logoView.setVisibility(View.INVISIBLE);
				holder.visibilitySwitch.setVisibility(View.INVISIBLE);
			} else {
				holder.logoView.setVisibility(View.VISIBLE);
				holder.visibilitySwitch.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	/**
	 * Caches the row's child views so rebinding does not repeat findViewById.
	 */
	public static class CategoryViewHolder {
		public TextView numberView;
		public TextView nameView;
		public TextView descriptionView;
		public ImageView logoView;
		public SwitchCompat visibilitySwitch;
	}
}
