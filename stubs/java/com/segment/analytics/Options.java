/** Replacement for Segment's Options (the served 4.3.1 lacks the Analytics.with the code calls): per-call options, none used. */
package com.segment.analytics;

public class Options {
}
