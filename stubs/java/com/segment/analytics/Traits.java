/** Replacement for Segment's Traits (the served 4.3.1 lacks the Analytics.with the code calls): a user's traits. */
package com.segment.analytics;

import java.util.LinkedHashMap;

public class Traits extends LinkedHashMap<String, Object> {
}
