// Stand-in for com.king.location (jenly1314 "Location"), which no registry serves.
// Receives the reason LocationClient could not start: an error code (see LocationClient) and the
// exception behind it.
package com.king.location;

public interface OnExceptionListener {

    void onException(int errorCode, Exception e);
}
