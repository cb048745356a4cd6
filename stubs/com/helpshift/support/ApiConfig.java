/*
 * Stand-in for Helpshift's screen settings (a support service).
 */
package com.helpshift.support;

import java.util.Arrays;
import java.util.Map;

public class ApiConfig {
    final Metadata metadata;
    final Map<String, String[]> customIssueFields;
    final int enableContactUs;

    ApiConfig(Builder builder) {
        metadata = builder.metadata;
        customIssueFields = builder.customIssueFields;
        enableContactUs = builder.enableContactUs;
    }

    String describeFields() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, String[]> field : customIssueFields.entrySet()) {
            text.append(text.length() > 1 ? ", " : "").append(field.getKey()).append('=').append(Arrays.toString(field.getValue()));
        }
        return text.append('}').toString();
    }

    public static class Builder {
        private Metadata metadata;
        private Map<String, String[]> customIssueFields;
        private int enableContactUs;

        public Builder setCustomMetadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setCustomIssueFields(Map<String, String[]> fields) {
            this.customIssueFields = fields;
            return this;
        }

        public Builder setEnableContactUs(int enableContactUs) {
            this.enableContactUs = enableContactUs;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
