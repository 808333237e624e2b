// Stand-in for the hidden platform interface com.android.internal.telephony.ITelephony, which
// CallHelper.endCallViaService reaches by reflection: its first nested class (Stub) with a static
// asInterface(IBinder), and endCall(). The interface the asInterface hands back does nothing: ending a
// call through the hidden telephony binder is something the platform refuses to apps, so it answers
// false (not ended).
package telephony;

import android.os.IBinder;

public interface ITelephony {
    boolean endCall();

    abstract class Stub implements ITelephony {
        public static ITelephony asInterface(IBinder binder) {
            return new ITelephony() {
                @Override
                public boolean endCall() {
                    return false;
                }
            };
        }
    }
}
