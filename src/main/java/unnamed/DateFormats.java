package unnamed;

/**
 * The report formats its durations while holding this class's lock, one formatting at a time.
 */
public final class DateFormats {
}
