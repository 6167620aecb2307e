/*
 * Records one token transfer as a chain cell. build writes the network, domain, amount, parties,
 * transaction id and time after the parent's bytes, and parse reads them back in the same order.
 */
package org.solsalio.exchange.model;

import com.solbevio.gdb.model.chain.BigChainCell;
import com.solbevio.gdb.utils.Bytes;

@SuppressWarnings("serial")
public class Transfer extends BigChainCell {

	public String network;
	public String domain;
	public Double amount;
	public String username;
	public String partner;
	public String txid;
	public Long time;

	public Transfer() {}

	/**
	 * The transaction_id argument is stored in txid. The argument order differs from the field
	 * order, so callers must pass by position carefully.
	 */
	public Transfer(String network, String username, String partner, String transaction_id, String domain,
			Double amount, Long time) {
		this.network = network;
		this.domain = domain;
		this.amount = amount;
		this.username = username;
		this.partner = partner;
		this.txid = transaction_id;
		this.time = time;
	}

	@Override
	public byte[] build() {
		// The order here (network, domain, amount, username, partner, txid, time) is the wire
		// layout that parse depends on.
		Bytes data = new Bytes(super.build());
		data.addString64(network);
		data.addString64(domain);
		data.addDouble(amount);
		data.addString64(username);
		data.addString64(partner);
		data.addString64(txid);
		data.addLong(time);
		return data.getBytes();
	}

	@Override
	public void parse(Bytes data) {
		super.parse(data);
		network = data.readString64();
		domain = data.readString64();
		amount = data.readDouble();
		username = data.readString64();
		partner = data.readString64();
		txid = data.readString64();
		time = data.readLong();
	}

}
