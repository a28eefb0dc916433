/*
 * Writes one CallbackParcel into two Parcels, reads the first back and sends through its binder.
 * It checks that the writer's onResult receives the code and Bundle, and that both parcels carry
 * the same binder.
 */
package app.callback;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackParcelTest {
    @Test
    public void readBackBinderSendReachesTheWritersOnResultAndWritesShareOneStub() throws Exception {
        // Holds the result code and Bundle that onResult receives, so the assertions can read them
        // after send returns.
        final Object[] got = new Object[2];
        CallbackParcel writer = new CallbackParcel(Parcel.obtain()) {
            @Override
            public void onResult(int resultCode, Bundle data) {
                got[0] = resultCode;
                got[1] = data;
            }
        };
        Parcel first = Parcel.obtain();
        writer.writeToParcel(first, 0);
        // Rewinds to the start so CREATOR reads exactly what writeToParcel wrote.
        first.setDataPosition(0);
        Parcel second = Parcel.obtain();
        writer.writeToParcel(second, 0);
        second.setDataPosition(0);

        CallbackParcel reader = CallbackParcel.CREATOR.createFromParcel(first);
        Bundle data = new Bundle();
        data.putString("MediaUrl", "https://www.epg.example/stream/1.m3u8");
        reader.binder.send(7, data);
        assertEquals(7, got[0]);
        assertEquals("https://www.epg.example/stream/1.m3u8", ((Bundle) got[1]).getString("MediaUrl"));
        // Equal binder identity from both parcels shows that every write reuses one stub instead
        // of creating a new one.
        assertSame(reader.binder.asBinder(), CallbackParcel.CREATOR.createFromParcel(second).binder.asBinder());
    }
}
