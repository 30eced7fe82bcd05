/*
 * Wraps an HTTP entity so that writing its body reports progress to a ProgressListener. writeTo
 * routes the wrapped entity's output through OutputStreamWithProgress. That stream forwards each
 * write, then calls transferred with the running byte count and the length captured at
 * construction.
 */
package com.bravovex.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class HttpEntityWithProgress extends HttpEntityWrapper {
	private final ProgressListener mListener;
	/**
	 * Captured once from getContentLength; under the HttpEntity contract it is negative when the
	 * length is unknown, and the listener then receives that value as total.
	 */
	private final long mTotalLength;

	public HttpEntityWithProgress(HttpEntity wrappedEntity,
			ProgressListener listener) {
		super(wrappedEntity);
		mListener = listener;
		mTotalLength = wrappedEntity.getContentLength();
	}

	public void writeTo(OutputStream out) throws IOException {
		// A stream that is already wrapped is used as is, so nested wrappers do not count the same
		// bytes twice.
		wrappedEntity.writeTo((!(out instanceof OutputStreamWithProgress)) ? new OutputStreamWithProgress(
				out, mListener, mTotalLength) : out);
	}

	public static interface ProgressListener {
		public abstract void transferred(long transferred, long total);
	}

	static class OutputStreamWithProgress extends FilterOutputStream {
		private final HttpEntityWithProgress.ProgressListener mListener;
		private long mTransferred;
		private final long mTotalLength;

		OutputStreamWithProgress(OutputStream out,
				HttpEntityWithProgress.ProgressListener listener,
				long totalLength) {
			super(out);
			this.mListener = listener;
			this.mTransferred = 0L;
			this.mTotalLength = totalLength;
		}

		/**
		 * Counts only after the underlying write returns; writes of 4096 then 1000 bytes with
		 * total 5096 report 4096/5096, then 5096/5096. FilterOutputStream's write(byte[])
		 * delegates here, so whole-array writes are counted once.
		 */
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			this.out.write(buffer, offset, length);
			this.mTransferred += length;
			this.mListener.transferred(this.mTransferred, this.mTotalLength);
		}

		/**
		 * Single-byte writes add exactly 1 to the running count and notify the listener each time.
		 */
		public void write(int oneByte) throws IOException {
			this.out.write(oneByte);
			this.mTransferred += 1L;
			this.mListener.transferred(this.mTransferred, this.mTotalLength);
		}
	}
}
