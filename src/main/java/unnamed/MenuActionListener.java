package unnamed;

/**
 * The drawer rows that open no screen: share and rate (MainActivity shows their prompts).
 */
public interface MenuActionListener {
    void onShareRequested();

    void onRateRequested();
}
