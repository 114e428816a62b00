package org.dravevel.common.constants;

/**
 * 错误码
 */
public enum ErrorCode {
    /** 获取锁失败或调用失败 */
    WEBTWOCLIENTERROR
}
