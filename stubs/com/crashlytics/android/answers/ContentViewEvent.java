// Stand-in for Answers' ContentViewEvent (Fabric), not served here: holds its attributes for the log line.
package com.crashlytics.android.answers;

public class ContentViewEvent {
    private String contentName;
    private String contentType;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public String toString() {
        return "contentName=" + contentName + " contentType=" + contentType;
    }
}
