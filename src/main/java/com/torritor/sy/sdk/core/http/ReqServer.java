/*
 * The request services whose hosts the SDK keeps; stored host maps name them in lower case.
 */
package com.torritor.sy.sdk.core.http;

/**
 * SDK 的请求服务
 */
public enum ReqServer {
    API,
    PAY,
    LOG
}
