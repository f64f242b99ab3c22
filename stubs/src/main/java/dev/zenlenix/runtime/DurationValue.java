/* Stand-in for ZenleNix's duration value: a span of time such as 5s, 10t or 2m, in seconds. */
package dev.zenlenix.runtime;

public record DurationValue(double seconds) {
}
