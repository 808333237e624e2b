// Stand-in for Google Play services' task completion listener (com.google.android.gms.tasks.OnCompleteListener),
// as the Firebase Remote Config stand-in's Task calls it.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
