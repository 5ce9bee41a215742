/*
 * Keeps a fixed-capacity ring of timestamped long values in a random-access file, behind the
 * DataBuffer interface that DataBufferRandomAccessFile implements over RandomAccessFile. The file
 * starts with a 24-byte header of three longs, followed by 16-byte records stored as value then
 * timestamp. append writes the header on first use and then fills the slot after the last written
 * one, wrapping at the capacity. readRecords returns all stored records ordered oldest first.
 */
package com.alvavia.service.device.archive;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import unnamed.MessageStrings;

public class PingStatsStore {

	public interface DataBuffer {
		int read(byte[] buffer) throws IOException;

		long readLong() throws IOException;

		void writeLong(long val) throws IOException;

		void close() throws IOException;

		void seek(long pos) throws IOException;

		long length() throws IOException;
	}

	public static class DataBufferRandomAccessFile implements DataBuffer {
		RandomAccessFile f;

		public DataBufferRandomAccessFile(File file, boolean write)
				throws IOException {
			this.f = new RandomAccessFile(file, write ? MessageStrings.get("")
					: MessageStrings.get(""));
		}

		@Override
		public void close() throws IOException {
			f.close();
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return f.read(buffer);
		}

		@Override
		public long readLong() throws IOException {
			return f.readLong();
		}

		@Override
		public void writeLong(long val) throws IOException {
			f.writeLong(val);
		}

		@Override
		public long length() throws IOException {
			return f.length();
		}

		@Override
		public void seek(long pos) throws IOException {
			f.seek(pos);
		}
	}

	public static class PingStatsRecord {
		public long timestamp;
		public long value;

		@Override
		public String toString() {
			return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
					.append(MessageStrings.get(""), new Date(timestamp))
					.append(MessageStrings.get(""), value).toString();
		}
	}

	// Header: creation time, capacity, index of the last written record
	private static long headerSize = 3L * 8; // 24
	private static long recordSize = 2 * 8; // 16

	/**
	 * Default that the constructor replaces; for an existing file, append uses the capacity stored
	 * in its header instead.
	 */
	private long capacity = 1440L;

	public PingStatsStore(long capacity) {
		this.capacity = capacity;
	}

	public void append(PingStatsRecord record, DataBuffer f)
			throws IOException {

		long dataStartPosition = 0;
		long cap = capacity;
		long nextRecord = 0L;

		// A file no longer than the header is treated as new: the header is written at the current
		// position with index 0, so the first record goes to slot 0 at offset 24.
		if (f.length() <= headerSize) {
			long now = new Date().getTime();
			f.writeLong(now);
			f.writeLong(cap);
			f.writeLong(nextRecord);
		} else {
			f.seek(0);
			f.readLong();
			cap = f.readLong();
			// The header holds the index of the last written record, so the next slot is one past
			// it modulo the stored capacity; with capacity 1440 and stored index 1439, the record
			// goes back to slot 0 at offset 24.
			nextRecord = (f.readLong() + 1) % cap;
		}

		// Offset 16 is the third header long, updated before the record itself is written.
		f.seek(dataStartPosition + 2 * 8);
		f.writeLong(nextRecord);
		f.seek(dataStartPosition + headerSize + recordSize * nextRecord);
		f.writeLong(record.value);
		f.writeLong(record.timestamp);
	}

	public long getCapacity() {
		return capacity;
	}

	public PingStatsRecord[] readRecords(DataBuffer f) throws IOException {

		if (f.length() <= headerSize)
			throw new RuntimeException(MessageStrings.get(""));

		// The header is read from the buffer's current position, so the caller must pass it
		// positioned at offset 0.
		f.readLong();
		f.readLong();
		long nextRecord = f.readLong();
		long fsize = f.length();

		// The record count comes from the file length, so a ring that has not wrapped yet yields
		// fewer records than its capacity.
		PingStatsRecord[] records = new PingStatsRecord[(int) ((fsize - headerSize) / recordSize)];

		byte[] data = new byte[records.length * (int) recordSize];
		f.read(data);

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		for (int i = 0; i < records.length; i++) {
			// Rotates the ring so the slot after the last written one comes first: with 4 records
			// and last index 1, slots 2, 3, 0 and 1 land at positions 0, 1, 2 and 3.
			int recordNum = (records.length - (int) nextRecord + i - 1)
					% records.length;
			PingStatsRecord record = new PingStatsRecord();
			record.value = dis.readLong();
			record.timestamp = dis.readLong();

			records[recordNum] = record;
		}
		return records;
	}
}
