/*
 * Holds one memory sample as seven long counters and prints them as a space-separated row in the
 * same column order as getOutputHeader.
 */
package org.ut.ee.cloudcontroller.data.model;

public class Memory {
	public long 
		memory_free = 0, 
		memory_used = 0, 
		memory_buffer = 0, 
		memory_cache = 0, 
		memory_commit = 0,
		buffers_free = 0,
		buffers_used = 0;
	
	public Memory(
		long memory_free,
		long memory_used,
		long memory_buffer,
		long memory_cache,
		long memory_commit,
		long buffers_free,
		long buffers_used
	) {
		this.memory_free = memory_free;
		this.memory_used = memory_used;
		this.memory_buffer = memory_buffer;
		this.memory_cache = memory_cache;
		this.memory_commit = memory_commit;
		
		this.buffers_free = buffers_free;
		this.buffers_used = buffers_used;
	}
	
	public Memory() {}
	
	public String getOutputHeader() {
		// buffers_free and buffers_used appear under the p_free and p_used column names. The
		// header and toString must keep the same order for rows to line up.
		return "m_free m_used m_buffer m_cache m_commit p_free p_used";
	}
	
	@Override
	public String toString() {
		return String.format(
			"%d %d %d %d %d %d %d",
			this.memory_free, this.memory_used, this.memory_buffer, 
			this.memory_cache, this.memory_commit, this.buffers_free, this.buffers_used
		);
	}
}
