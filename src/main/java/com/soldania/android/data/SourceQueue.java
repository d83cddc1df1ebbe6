/*
 * First-in, first-out queue of byte chunks kept in a ring of LinkedBuffer nodes, each node holding
 * one written chunk. Writers and readers both walk the ring through getPrev, so they visit nodes
 * in the order initRing created them; writeIndex, readIndex and count track positions and fill,
 * and each of them changes only while the ring lock is held. read() hands back one chunk at a
 * time, while readBytes packs as many queued bytes as fit into a caller's array and can stop
 * partway through a node. When every node is in use, a write adds a node instead of overwriting
 * one.
 */
package com.soldania.android.data;

import com.soldania.android.lib.Logger;

public class SourceQueue
{
  private int writeIndex = 0;

  private int readIndex = 0;

  private int count = 0;
  private QueueConfig ring = new QueueConfig(this, 8);

  /**
   * Bytes of readNode already taken by a partial readBytes; read() returns only the rest of that
   * node and resets this to 0.
   */
  private int readOffset = 0;
  /**
   * Running total for the current copyOut call; it stays -1 until a byte is copied, so an empty
   * queue yields -1.
   */
  private int totalRead = 0;
  private LinkedBuffer writeNode = new LinkedBuffer(0);
  private LinkedBuffer readNode;
  private static Logger logger = Logger.getInstance(SourceQueue.class);

  public SourceQueue()
  {
    this.readNode = this.writeNode;
    initRing();
  }

  private int copyOut(byte[] target, int offset, int length)
  {
    int result = -1;
    if ((target == null) || (length > target.length))
    {
      return result;
    }
    this.totalRead = -1;
    synchronized (this.ring)
    {
      int position = offset;
      int chunk = length;
      try
      {
        // Each pass copies either the rest of the current node or the bytes still wanted,
        // whichever is smaller; with nodes of 4 and 5 bytes and a 6-byte target it copies 4, then
        // 2, leaving readOffset at 2 in the second node.
        while ((this.count > 0) && (chunk > 0))
        {
          byte[] data = this.readNode.getData();
          if (this.readNode.length - this.readOffset < chunk)
            chunk = this.readNode.length - this.readOffset;
          System.arraycopy(data, this.readOffset, target, position, chunk);
          this.readOffset = (chunk + this.readOffset);
          // Only a fully drained node moves the ring on and lowers count.
          if (this.readOffset == this.readNode.length)
          {
            this.readOffset = 0;
            this.count -= 1;
            this.readIndex = ((1 + this.readIndex) % this.ring.capacity);
            this.readNode = this.readNode.getPrev();
          }
          this.totalRead = (this.totalRead < 0 ? 0 : this.totalRead) + chunk;
          position += chunk;
          chunk = length - this.totalRead;
        }
        result = this.totalRead;
      }catch (Exception e)
      {
        e.printStackTrace();
      }
      return result;
    }
  }

  private void initRing()
  {
    // Starts from one node linked to itself, then places each new node so that walking getPrev
    // from the first node visits nodes 0, 1, 2 and so on before wrapping.
    this.writeNode.setPrev(this.writeNode);
    this.writeNode.setNext(this.writeNode);
    for (int i = 1; i < this.ring.capacity; i++)
    {
      LinkedBuffer node = new LinkedBuffer(i);
      node.setPrev(this.writeNode.getPrev());
      node.setNext(this.writeNode);
      node.getPrev().setNext(node);
      this.writeNode.setPrev(node);
      this.writeNode = node;
    }
    // Steps back to the first node, which readNode also points at, so reading and writing begin at
    // the same node.
    this.writeNode = this.writeNode.getPrev();
  }

  private boolean isEmpty()
  {
    synchronized (this.ring)
    {
      if (this.count <= 0)
      {
        return true;
      }
      return false;
    }
  }

  /**
   * Writes seven chunks of 4 to 10 bytes and drains them through a 100-byte buffer, so the first
   * readBytes returns all 49 bytes.
   */
  public static void main(String[] args)
  {
    SourceQueue queue = new SourceQueue();

    for(int i =4;i<=10 ;i++){
    	byte[] data = new byte[i];
    	for(int j=0;j<data.length ;j++){
    		data[j]=(byte)j;
    		System.out.print(data[j]+",");
    	}
    	System.out.println();
    	queue.write(data);
    }
    
    System.out.println();
    
    byte[] buffer = new byte[100];
    
    while (!queue.isEmpty())
    {
      int length = queue.readBytes(buffer);
      if (length > 0)
      {
        System.out.println("length:"+length);
        for (int i = 0; i < length; i++)
          System.out.print(buffer[i]+",");
        System.out.println();
      }
    }
    
    System.out.println("end  :"+System.currentTimeMillis());
    System.out.println("================");
  }

  public final void write(byte[] data)
  {
    write(data, 0, data.length);
  }

  
  public final void write(byte[] data, int offset, int length)
  {
    synchronized (this.ring)
    {
      try
      {
        // Equal indexes while data is queued mean every node is in use.
        if ((this.readIndex == this.writeIndex) && (this.count > 0))
        {
          // ring is full: insert an extra node
          QueueConfig config = this.ring;
          // The ring grows by one node spliced in beside writeNode; writeNode and writeIndex stay
          // put, so further writes while full keep adding nodes.
          config.capacity = (1 + config.capacity);
          LinkedBuffer node = new LinkedBuffer(this.writeNode, this.writeNode.getNext());
          node.copyFrom(data, offset, length);
          node.getNext().setPrev(node);
          this.writeNode.setNext(node);
        }else{
        	this.writeNode.copyFrom(data, offset, length);
	        // Normal case: fill the free node and move writeNode on in getPrev order.
	        this.writeNode = this.writeNode.getPrev();
	        this.writeIndex = ((1 + this.writeIndex) % this.ring.capacity);
        }
        this.count = (1 + this.count);
      }catch (Exception e)
      {
        e.printStackTrace();
      }
      return;
    }
  }

  public final byte[] read()
  {
    synchronized (this.ring)
    {
      byte[] result = null;
      try
      {
        if (this.count <= 0)
          return result;

        // Only the unread part of the current node is returned, so after a partial readBytes it
        // picks up where that call stopped.
        result = new byte[this.readNode.length - this.readOffset];
        byte[] data = this.readNode.getData();
        System.arraycopy(data, this.readOffset, result, 0, result.length);
        this.readNode = this.readNode.getPrev();
        this.readIndex = ((1 + this.readIndex) % this.ring.capacity);
        this.count --;
        this.readOffset = 0;
        return result;
      }catch (Exception e)
      {
        e.printStackTrace();
      }
     return null;
    }
  }

  public final int size()
  {
    synchronized (this.ring)
    {
      return this.count;
    }
  }

  /**
   * Fills target from index 0, possibly from several chunks; returns the number of bytes copied,
   * or -1 if target is null or nothing was copied.
   */
  public final int readBytes(byte[] target)
  {
    if (target == null)
    {
      return -1;
    }
    return copyOut(target, 0, target.length);
  }
}
