package unnamed;

/**
 * 定义将二进制报文解码的方法
 */
public interface TypedDecoder {
    /**
     * 获取目标类型（Bean）
     */
    Class getType();

    /**
     * 实现将二进制报文解码为具体对象的方法
     *
     * @param bytes 二进制报文
     * @return 具体的对象实例
     */
    Object decode(byte[] bytes);
}
