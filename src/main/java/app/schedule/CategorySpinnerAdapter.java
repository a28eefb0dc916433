/*
 * Supplies spinner rows that show a category's logo and name. Rows are recycled through a holder
 * in the view tag, and the logo is reset to a placeholder on every bind. A logoUrl of "favorites"
 * selects a built-in heart drawable, white or red according to whiteIcons, instead of loading an
 * image. Any other non-empty logoUrl is loaded through ImageLoader. Only getView is overridden, so
 * BaseAdapter's getDropDownView renders the open dropdown with these same rows.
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

import androidx.core.content.ContextCompat;

import com.lanvetec.mobile.epg.android.free.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CategorySpinnerAdapter extends BaseAdapter {
    public List<CategoryItem> categories;
    public LayoutInflater inflater;
    public Activity activity;
    public boolean whiteIcons;
	public DisplayImageOptions imageOptions;

	public CategorySpinnerAdapter(Activity main, List<CategoryItem> listData, boolean whiteIcons) {
		// The same memory-only, no-EXIF image options are reused for each row.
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
		SpinnerViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.categorylistspinnerrow, parent, false);
			holder = new SpinnerViewHolder();

			holder.logoView = view.findViewById(R.id.CategoryLogo);
			holder.nameView = view.findViewById(R.id.CategoryName);

			view.setTag(holder);
		} else
			holder = (SpinnerViewHolder) view.getTag();

		CategoryItem cat = categories.get(position);
		if (cat != null) {
			// The placeholder goes back on every bind so that a recycled row never shows the
			// previous category's icon. The tag stores the drawable id.
			holder.logoView.setImageResource(R.drawable.baseline_label_black_48);
			holder.logoView.setTag(R.drawable.baseline_label_black_48);

			// Dark icons get the primary-colour tint. It is cleared below whenever a logo value is
			// present.
			if (whiteIcons == false)
				holder.logoView.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

			if (cat.logoUrl.equals("") == false) {
				holder.logoView.setColorFilter(null);

				// "favorites" is matched exactly and never sent to the image loader. For example,
				// with whiteIcons false this row shows ic_favorite_red_24dp and records that id in
				// the tag.
				if (cat.logoUrl.equals("favorites")) {
					if (whiteIcons) {
						holder.logoView.setImageResource(R.drawable.ic_favorite_white_24dp);
						holder.logoView.setTag(R.drawable.ic_favorite_white_24dp);
					} else {
						holder.logoView.setImageResource(R.drawable.ic_favorite_red_24dp);
						holder.logoView.setTag(R.drawable.ic_favorite_red_24dp);
					}
				} else
					ImageLoader.getInstance().displayImage(cat.logoUrl, holder.logoView, imageOptions);
			}

			holder.nameView.setText(cat.name);
		}
		return view;
	}

	/**
	 * Holds the two child views looked up when the row is inflated.
	 */
	public static class SpinnerViewHolder {
		public ImageView logoView;
		public TextView nameView;
	}
}
