// Stands in for Firebase crashlytics' internal CrashlyticsReportWithSessionId (not served): report file and session id.
package com.google.firebase.crashlytics.internal.common;

import java.io.File;

public final class p_2 {
    private final File file;
    private final String sessionId;

    public p_2(File file, String sessionId) {
        this.file = file;
        this.sessionId = sessionId;
    }

    public File b() {
        return file;
    }

    public String c() {
        return sessionId;
    }
}
