/*
 * Handler callback that hands each message to a MessageTarget and returns false, so the Handler's
 * own handleMessage still runs afterwards.
 */
package app.ui.tabs2;

import android.os.Handler;
import android.os.Message;

import com.lanvetec.mobile.epg.android.free.ui.MessageTarget;

public final class MessageForwarder implements Handler.Callback {
    public final MessageTarget listener;

    public MessageForwarder(MessageTarget listener) {
        this.listener = listener;
    }

    @Override
    public final boolean handleMessage(Message message) {
        listener.dispatch(message);
        return false;
    }
}
