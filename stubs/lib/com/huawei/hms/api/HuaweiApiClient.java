/*
 * HuaweiApiClient: a plain stand-in for the Huawei HMS client (com.huawei.hms.api), which no
 * registry serves; it is not rebuilt. The app only names the type (an unused field), so no
 * member is needed.
 */
package com.huawei.hms.api;

public class HuaweiApiClient {
}
