/*
 * Callback for messages that another component passes on.
 */
package com.lanvetec.mobile.epg.android.free.ui;

import android.os.Message;

/**
 * Receives the messages that MessageForwarder hands on.
 */
public interface MessageTarget {
    void dispatch(Message message);
}
