/*
 * Holds a queue capacity, always 8 whatever the constructor receives.
 */
package com.soldania.android.data;

final class QueueConfig {
    int capacity ;
    public QueueConfig(SourceQueue queue,int capacity)
    {
        this.capacity=8;
    }
}
