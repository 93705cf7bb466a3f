// Stands in for Firebase crashlytics' internal common executors holder (not served).
package com.google.firebase.crashlytics.internal.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class s_2 {
    public static final ExecutorService a = Executors.newSingleThreadExecutor();
}
