package org.ut.ee.cloudcontroller.data.model;

public class Network {
	public long 
		received = 0, 
		sent = 0, 
		received_diff = 0, // "current_received - previous_received" value
		sent_diff = 0; // "current_sent - previous_sent" value
	
	/**
	 * Fields are still 0 here, so setValues only stores the totals and the diffs stay 0.
	 */
	public Network(long recieved, long sent) {
		setValues(recieved, sent);
	}
	
	public Network() {}
	
	public void setValues(long received, long sent) {
		// The previous diffs are kept so that a negative diff is replaced by the last one instead
		// of being reported. For example, received falling from 100 to 40 would give -60.
		long tmp_received = received_diff;
		long tmp_sent = sent_diff;
		
		if (this.received > 0) {
			long last_recieved = this.received;
			long last_sent = this.sent;
					
			this.received_diff = received - last_recieved;
			this.sent_diff = sent - last_sent;
		}
		
		this.received = received;
		this.sent = sent;
		
		// Network statistics sometimes contain negative values of diffs
		if (received_diff < 0)
			received_diff = tmp_received;
		
		if (sent_diff < 0)
			sent_diff = tmp_sent;
	}
	
	// returns output header. used to take out the header of .txt files
	public String getOutputHeader() {
		return "n_received n_sent n_recieved_diff n_sent_diff"; 
	}
	
	@Override
	public String toString() {
		return String.format(
			"%d %d %d %d", 
			received, sent, received_diff, sent_diff
		);
	}
}
