/*
 * Holds the three text fields of one feedback message and a sent flag. The no-argument constructor
 * leaves every field null, and isEmpty treats null as blank.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.feedback;

/**
 * A feedback message kept until it is sent (stored as JSON by AppPreferences).
 */
public class FeedbackRecord {
    private String category;
    private String description;
    private String email;
    private boolean sent;

    public FeedbackRecord() {
    }

    public FeedbackRecord(String category, String description, String email, boolean sent) {
        this.category = category;
        this.description = description;
        this.email = email;
        this.sent = sent;
    }

    /**
     * True only when all three fields are null or empty; whitespace counts as content, so a
     * category of " " makes the record non-empty.
     */
    public boolean isEmpty() {
        return isBlank(category) && isBlank(description) && isBlank(email);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }
}
