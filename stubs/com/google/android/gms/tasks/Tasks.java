// Stand-in for Google Play services' Tasks (com.google.android.gms.tasks.Tasks): makes the completed tasks
// that the Firebase Remote Config stand-in returns.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(true, result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(false, null, e);
    }
}
