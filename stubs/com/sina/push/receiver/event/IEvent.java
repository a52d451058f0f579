/*
 * Stand-in for Sina's push SDK (not served): an event with its type and payload.
 */
package com.sina.push.receiver.event;

public interface IEvent<T> {
    int getType();

    T getPayload();
}
