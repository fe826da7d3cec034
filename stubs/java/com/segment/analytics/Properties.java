/** Replacement for Segment's Properties (the served 4.3.1 lacks the Analytics.with the code calls): a track event's properties. */
package com.segment.analytics;

import java.util.LinkedHashMap;

public class Properties extends LinkedHashMap<String, Object> {
}
