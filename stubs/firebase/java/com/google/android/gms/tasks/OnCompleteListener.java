// Stand-in for Firebase Messaging (not served here; Google's push service can't be reached).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
