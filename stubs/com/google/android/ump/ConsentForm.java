// Stand-in for Google UMP's consent form (com.google.android.ump.ConsentForm): only its dismissal listener
// type, which MainActivity passes to UserMessagingPlatform.loadAndShowConsentFormIfRequired.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** formError is null when the form was dismissed (or not needed) without error. */
        void onConsentFormDismissed(FormError formError);
    }
}
