/*
 * Order record for an exchange, stored as a chain cell. The three constructors fill it in three
 * ways: a fresh active order, a row rebuilt from supplied values, or a field copy of another
 * order. build appends every field after the parent's bytes, and parse reads them back in the same
 * order, so the two methods must change together.
 */
package org.solsalio.exchange.model;

import com.solbevio.gdb.model.chain.BigChainCell;
import com.solbevio.gdb.utils.Bytes;

import net.tormevia.utils.Utils;

@SuppressWarnings("serial")
public class Order extends BigChainCell {

	/**
	 * Values stored in the long status field. Zero is also the field's default, so an order that
	 * never sets status reads as active.
	 */
	public static final int STATUS_ACTIVE = 0;
	public static final int STATUS_FILLED = 1;
	public static final int STATUS_CANCELED = -1;

	public long order_id;
	public String order_type;
	public String address;
	public String domain;
	/**
	 * Kept as a long even though the fresh-order constructor takes an int.
	 */
	public long is_sell;
	public double price;
	public double amount;
	public double total;
	public long status;
	public long timestamp;
	public double amount_filled;
	public double total_filled;

	public Order() {
	}

	/**
	 * Starts a new order as active, stamps it with the current time in seconds, and gives it a
	 * random id.
	 */
	public Order(String address, String domain, int is_sell, double price, double amount, double total) {
		super();
		this.address = address;
		this.domain = domain;
		this.is_sell = is_sell;
		this.price = price;
		this.amount = amount;
		this.total = total;
		this.status = STATUS_ACTIVE;
		this.timestamp = Utils.currentTimeSec();
		order_id = Utils.random();
	}

	/**
	 * Sets only the supplied fields, so order_id, amount_filled and total_filled stay 0 and status
	 * stays 0 (STATUS_ACTIVE).
	 */
	public Order(String order_type, String address, String domain, long is_sell, double price, double amount,
			double total, long timestamp) {
		this.order_type = order_type;
		this.address = address;
		this.domain = domain;
		this.is_sell = is_sell;
		this.price = price;
		this.amount = amount;
		this.total = total;
		this.timestamp = timestamp;
	}

	/**
	 * Copies each field declared in this class, including the fill progress and order_type.
	 */
	public Order(Order order) {
		this.order_id = order.order_id;
		this.address = order.address;
		this.domain = order.domain;
		this.is_sell = order.is_sell;
		this.price = order.price;
		this.amount = order.amount;
		this.total = order.total;
		this.status = order.status;
		this.timestamp = order.timestamp;
		this.amount_filled = order.amount_filled;
		this.total_filled = order.total_filled;
		this.order_type = order.order_type;
	}

	@Override
	public byte[] build() {
		// Fields follow the parent's serialized bytes. order_type uses the 32-width string form
		// while address and domain use the 64-width form, and parse must use the same widths.
		Bytes data = new Bytes(super.build());
		data.addLong(order_id);
		data.addString32(order_type);
		data.addString64(address);
		data.addString64(domain);
		data.addLong(is_sell);
		data.addDouble(price);
		data.addDouble(amount);
		data.addDouble(total);
		data.addLong(status);
		data.addLong(timestamp);
		data.addDouble(amount_filled);
		data.addDouble(total_filled);
		return data.getBytes();
	}

	@Override
	public void parse(Bytes data) {
		// The parent reads its own part first, so the cursor is left at order_id, just as build
		// wrote it.
		super.parse(data);
		order_id = data.readLong();
		order_type = data.readString32();
		address = data.readString64();
		domain = data.readString64();
		is_sell = data.readLong();
		price = data.readDouble();
		amount = data.readDouble();
		total = data.readDouble();
		status = data.readLong();
		timestamp = data.readLong();
		amount_filled = data.readDouble();
		total_filled = data.readDouble();
	}

}
