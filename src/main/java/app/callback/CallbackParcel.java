/*
 * Carries an IResultReceiver binder across a Parcel. Writing creates a local CallbackStub on first
 * use and sends its binder, while the Parcel constructor wraps the received binder as an
 * IResultReceiver. Incoming send calls reach onResult, posted through handler when one is set and
 * called directly otherwise. Because handler is a final null, send calls onResult on the thread
 * that delivered the call.
 */
package app.callback;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

@SuppressLint("BanParcelableUsage")
public class CallbackParcel implements Parcelable
{
    public IResultReceiver binder;
    public final Handler handler = null;

    public CallbackParcel(Parcel in)
    {
        // asInterface returns null for a null binder, and within the same process it returns the
        // local stub itself rather than a proxy.
        binder = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    /**
     * Receives each result from CallbackStub or CallbackTask; this body does nothing, so any
     * handling comes from an override.
     */
    public void onResult(int resultCode, Bundle data) {}

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Locking makes concurrent writes share one stub. An instance built from a Parcel already
        // holds the received receiver, so writing it again forwards that receiver instead of
        // creating a stub.
        synchronized (this) {
            // Create the local binder on first write
            if (binder == null) {
                binder = new CallbackStub();
            }
            out.writeStrongBinder(binder.asBinder());
        }
    }

    public class CallbackStub extends IResultReceiver.Stub
    {
        @Override
        public void send(int resultCode, Bundle data)
        {
            if (handler != null) {
                handler.post(new CallbackTask(resultCode, data));
            } else {
                onResult(resultCode, data);
            }
        }
    }

    public class CallbackTask implements Runnable
    {
        public final int code;
        public final Bundle extras;

        public CallbackTask(int resultCode, Bundle data)
        {
            this.code = resultCode;
            this.extras = data;
        }

        @Override
        public void run()
        {
            onResult(code, extras);
        }
    }


    public static final Parcelable.Creator<CallbackParcel> CREATOR
            = new Parcelable.Creator<CallbackParcel>()
    {
        @Override
        public CallbackParcel createFromParcel(Parcel in)
        {
            return new CallbackParcel(in);
        }

        @Override
        public CallbackParcel[] newArray(int size)
        {
            return new CallbackParcel[size];
        }
    };
}
