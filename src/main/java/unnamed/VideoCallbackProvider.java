/*
 * A single-method interface whose implementers return a VideoEventCallbacks instance when asked.
 */
package unnamed;

/**
 * 视频播放callback回调实例的提供者
 */
public interface VideoCallbackProvider {
    VideoEventCallbacks getVideoLifecycleCallbacks();
}
