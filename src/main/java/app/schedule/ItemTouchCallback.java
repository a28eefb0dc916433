package app.schedule;

import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchCallback extends d.t.e.n.d_2 {
	public final TouchListener listener;

	public ItemTouchCallback(TouchListener listener) {
		this.listener = listener;
	}

	@Override
	public void a(RecyclerView view, RecyclerView.d0 holder) {
		// The base handling runs first, so it has already happened even when the check below
		// throws.
		super.a(view, holder);
		if (holder instanceof ChannelAdapter.ChannelViewHolder) {
			// a released channel row needs a listener
			if ((ChannelAdapter) listener == null) {
				// throw null raises NullPointerException.
				throw null;
			}
		}
	}

	public interface TouchListener {
	}
}
