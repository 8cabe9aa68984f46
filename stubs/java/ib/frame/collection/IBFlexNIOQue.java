/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.collection;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import ib.frame.exception.SysException;

/**
 * File queue: the records are kept in one file, so what was queued survives a restart and a copy
 * of the file can be read by the tools (SendUpdate, RPTCopy).
 *
 * <pre>
 * header (24 bytes): magic "IBQ1" | long head offset | long tail offset | int record count
 * records          : int length | bytes, from head to tail
 * </pre>
 *
 * An empty file is an empty queue. The room of taken records is given back: the file is cut back
 * to the header when the queue becomes empty, and the waiting records are moved to the front
 * when the taken part is larger than the waiting part.
 */
public class IBFlexNIOQue implements IBQue {

	private static final int MAGIC = 0x49425131; // "IBQ1"
	private static final int HEADER_SIZE = 24;
	/** Taken bytes at the front below which no compaction is done. */
	private static final long COMPACT_MIN = 64 * 1024;

	private final String path;
	private final String queName;
	private final RandomAccessFile raf;
	private final FileChannel channel;

	private long head;
	private long tail;
	private int count;
	private boolean closed = false;

	public IBFlexNIOQue(String path) throws SysException {
		this.path = path;
		String name = new File(path).getName();
		if (name.endsWith(".que")) name = name.substring(0, name.length() - 4);
		this.queName = name;

		try {
			raf = new RandomAccessFile(path, "rw");
			channel = raf.getChannel();
		} catch (IOException e) {
			throw new SysException("cannot open queue file: " + path, e);
		}

		try {
			long length = channel.size();
			if (length == 0) {
				head = HEADER_SIZE;
				tail = HEADER_SIZE;
				count = 0;
				writeHeader();
			} else {
				if (length < HEADER_SIZE) throw new SysException("not a queue file: " + path);
				ByteBuffer hb = ByteBuffer.allocate(HEADER_SIZE);
				readFully(hb, 0);
				hb.flip();
				if (hb.getInt() != MAGIC) throw new SysException("not a queue file: " + path);
				head = hb.getLong();
				tail = hb.getLong();
				count = hb.getInt();
				if (head < HEADER_SIZE || tail < head || tail > length || count < 0) {
					throw new SysException("broken queue file header: " + path);
				}
				// bytes past the tail were never completed
				if (length > tail) channel.truncate(tail);
			}
		} catch (IOException e) {
			closeQuietly();
			throw new SysException("cannot read queue file: " + path, e);
		} catch (SysException e) {
			closeQuietly();
			throw e;
		}
	}

	@Override
	public synchronized void putToTail(byte[] buf, int len) throws SysException {
		checkOpen();
		try {
			ByteBuffer bb = ByteBuffer.allocate(4 + len);
			bb.putInt(len);
			bb.put(buf, 0, len);
			bb.flip();
			writeFully(bb, tail);
			tail += 4 + len;
			count++;
			writeHeader();
		} catch (IOException e) {
			throw new SysException("putToTail fail: " + path, e);
		}
		notifyAll();
	}

	@Override
	public synchronized byte[] getFromHead(int timeout) throws SysException {
		checkOpen();
		if (count == 0 && timeout > 0) {
			long end = System.currentTimeMillis() + timeout;
			long left = timeout;
			while (count == 0 && left > 0) {
				try {
					wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				left = end - System.currentTimeMillis();
			}
			checkOpen();
		}
		if (count == 0) return null;

		try {
			ByteBuffer lb = ByteBuffer.allocate(4);
			readFully(lb, head);
			lb.flip();
			int len = lb.getInt();
			if (len < 0 || head + 4 + len > tail) {
				throw new SysException("broken queue record at " + head + ": " + path);
			}
			ByteBuffer rb = ByteBuffer.allocate(len);
			readFully(rb, head + 4);
			head += 4 + len;
			count--;

			if (count == 0) {
				head = HEADER_SIZE;
				tail = HEADER_SIZE;
				writeHeader();
				channel.truncate(HEADER_SIZE);
			} else {
				writeHeader();
				if (head - HEADER_SIZE >= COMPACT_MIN && head - HEADER_SIZE >= tail - head) {
					compact();
				}
			}
			return rb.array();
		} catch (IOException e) {
			throw new SysException("getFromHead fail: " + path, e);
		}
	}

	/**
	 * Moves the waiting records to the front. Called only when the taken part is at least as
	 * large as the waiting part, so source and target do not overlap and the old records stay
	 * whole until the header points at the new place.
	 */
	private void compact() throws IOException {
		long live = tail - head;
		ByteBuffer bb = ByteBuffer.allocate((int) Math.min(live, 1024 * 1024));
		long done = 0;
		while (done < live) {
			bb.clear();
			bb.limit((int) Math.min(bb.capacity(), live - done));
			readFully(bb, head + done);
			bb.flip();
			writeFully(bb, HEADER_SIZE + done);
			done += bb.limit();
		}
		head = HEADER_SIZE;
		tail = HEADER_SIZE + live;
		writeHeader();
		channel.truncate(tail);
	}

	@Override
	public synchronized int getSize() {
		return count;
	}

	@Override
	public synchronized long getFileLength() {
		return tail;
	}

	@Override
	public String getQueName() {
		return queName;
	}

	@Override
	public synchronized void close() {
		if (closed) return;
		closed = true;
		closeQuietly();
		notifyAll();
	}

	/** True after close(); the factory then opens the file again on the next request. */
	public synchronized boolean isClosed() {
		return closed;
	}

	private void checkOpen() throws SysException {
		if (closed) throw new SysException("queue is closed: " + path);
	}

	private void writeHeader() throws IOException {
		ByteBuffer hb = ByteBuffer.allocate(HEADER_SIZE);
		hb.putInt(MAGIC).putLong(head).putLong(tail).putInt(count);
		hb.flip();
		writeFully(hb, 0);
	}

	private void readFully(ByteBuffer bb, long pos) throws IOException {
		while (bb.hasRemaining()) {
			int n = channel.read(bb, pos);
			if (n < 0) throw new IOException("unexpected end of queue file: " + path);
			pos += n;
		}
	}

	private void writeFully(ByteBuffer bb, long pos) throws IOException {
		while (bb.hasRemaining()) {
			pos += channel.write(bb, pos);
		}
	}

	private void closeQuietly() {
		try {
			raf.close();
		} catch (Exception e) {
			// nothing to do
		}
	}
}
