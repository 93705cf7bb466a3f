// Stands in for Firebase crashlytics' internal ReportUploader (not served).
package reports;

public class ReportUploader {
}
