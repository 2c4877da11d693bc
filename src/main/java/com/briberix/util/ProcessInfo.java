package com.briberix.util;

/**
 * 进程信息（SystemInfoUtils 的进程列表元素）
 */
public class ProcessInfo {
}
