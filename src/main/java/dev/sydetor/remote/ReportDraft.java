/* What the user filled in for a report, before ProtocolMapper.report turns it into a request. */
package dev.sydetor.remote;

import dev.sydetor.protocol.v1.ReportReason;

import java.util.Map;

public record ReportDraft(String specialItemId, String baseItem, Map<String, Integer> enchantments,
                          ReportReason reason, String note, String condition, String canonicalSource,
                          long canonicalRevision) {}
