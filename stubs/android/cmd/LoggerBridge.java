// Stand-in for the Go binding interface cmd.LoggerBridge: log lines from the Go side.
package cmd;

public interface LoggerBridge {
    void log(long level, String source, String message);
}
