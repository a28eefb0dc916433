package app.schedule;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchCallback extends ItemTouchHelper.Callback {
	public final TouchListener listener;

	public ItemTouchCallback(TouchListener listener) {
		this.listener = listener;
	}

	/**
	 * Rows are dragged in every direction, so a grid can be reordered too. Swiping is off.
	 */
	@Override
	public int getMovementFlags(RecyclerView view, RecyclerView.ViewHolder holder) {
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
	}

	@Override
	public boolean onMove(RecyclerView view, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
		listener.onItemMove(holder.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
		// Never called: getMovementFlags allows no swipe.
	}

	@Override
	public void clearView(RecyclerView view, RecyclerView.ViewHolder holder) {
		// The base handling runs first, so it has already happened even when the check below
		// throws.
		super.clearView(view, holder);
		if (holder instanceof ChannelAdapter.ChannelViewHolder) {
			// a released channel row needs a listener
			if (listener == null) {
				throw new NullPointerException();
			}
		}
	}

	public interface TouchListener {
		void onItemMove(int fromPosition, int toPosition);
	}
}
