// Stand-in for Google UMP's form error (com.google.android.ump.FormError); MainActivity reads its message.
// The stand-in consent flow never fails, so none is ever created.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
