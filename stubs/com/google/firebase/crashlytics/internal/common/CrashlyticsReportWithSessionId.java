// Stands in for Firebase crashlytics' internal CrashlyticsReportWithSessionId (not served): report file and session id.
package com.google.firebase.crashlytics.internal.common;

import java.io.File;

public final class CrashlyticsReportWithSessionId {
    private final File reportFile;
    private final String sessionId;

    public CrashlyticsReportWithSessionId(File reportFile, String sessionId) {
        this.reportFile = reportFile;
        this.sessionId = sessionId;
    }

    public File getReportFile() {
        return reportFile;
    }

    public String getSessionId() {
        return sessionId;
    }
}
