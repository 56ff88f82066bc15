/*
 * Empty common supertype that the tracing config and event models extend.
 */
package com.ximalaya.ting.android.xmtrace.model;

public class BaseModel
{
}
