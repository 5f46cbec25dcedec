/* Stand-in for the product's worker utilities (not served): a marker that the framing reader is handed. */
package com.company.util.worker;

public interface DataChannelAvailabilityChecker {
}
