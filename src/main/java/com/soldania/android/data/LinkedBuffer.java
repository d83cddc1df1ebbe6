/*
 * Doubly linked node that owns a reusable byte array: copyFrom fills it, growing it only when it
 * is too small, and getPrev and getNext walk the chain. Read the valid byte count from length,
 * because the array may be longer.
 */
package com.soldania.android.data;

import java.util.Arrays;

public class LinkedBuffer {


    private LinkedBuffer prev;
    private LinkedBuffer next;
    private byte[] data;
    int length;

    public LinkedBuffer()
    {
        this.prev=null;
        this.next=null;
        this.data=null;
        this.length=0;
    }
    /**
     * Same state as the no-argument constructor; the array is allocated by the first copyFrom.
     */
    public LinkedBuffer(int Length)
    {
        this.prev=null;
        this.next=null;
        this.data=null;
        this.length=0;
    }
    public LinkedBuffer(LinkedBuffer prev,LinkedBuffer next)
    {
        this.prev=prev;
        this.next=next;
    }



    public final void setPrev(LinkedBuffer prev)
    {
        this.prev=prev;
    }

    public final boolean copyFrom(byte[] buffer,int start,int length)
    {
        // Returns false with nothing changed when buffer is null or too short; a 10-byte array
        // read from start 4 accepts up to 6 bytes.
        if (buffer!=null && length<=buffer.length-start)
        {
            try {
                this.length=length;
                if (data==null || data.length<this.length)
                    data=new byte[this.length];
                System.arraycopy(buffer,start,data,0,this.length);
                // Zeroes the rest of a reused, larger array, such as bytes 4 to 9 when copying 4
                // bytes into 10.
                Arrays.fill(data,this.length,data.length,(byte)0);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;

    }
    public final byte[] getData()
    {
        return this.data;
    }

    public final LinkedBuffer getPrev()
    {
        return this.prev;
    }

    public final void setNext(LinkedBuffer next)
    {
        this.next=next;
    }
    public final LinkedBuffer getNext()
    {
        return this.next;
    }
}
