/*
 * A callback interface with onReady plus onEvent, which carries an int code and an extra object.
 */
package unnamed;

public interface ResultSink {
    void onReady();

    void onEvent(int event, Object ext);
}
