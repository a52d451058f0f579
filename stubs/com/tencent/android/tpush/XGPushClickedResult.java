/*
 * Stand-in for Tencent's Xinge push SDK (not served): a notification click, named only as a
 * callback's parameter type.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
