/*
 * Record of one token transfer between two addresses, stored as a BigArrayCell whose build and
 * parse use one fixed field order. The token and price fields are not serialized, so they are
 * filled in after loading, as Transactions does for token, and toMap flattens the record into
 * strings.
 */
package net.tormevia.token.model;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

import java.util.Map;

import net.tormevia.utils.Utils;

public class Transaction implements BigArrayCell
{
	public Double amount;
	public String domain;
	public String from;
	public String to;
	public String next_hash;
	public String prev_hash;
	
	public String delegate;
	
	public String prev_key;
	public Long time;

	/**
	 * Left out of build and parse, so a Transaction created empty and then parsed has token and
	 * price null until they are set.
	 */
	public Token token;
	public Double price;
	
	public Transaction() { }
	
	public Transaction(String domain, String from, String to, Double amount,
		String prev_key, String next_hash, String prev_hash, String delegate, Long time
	) {
		this.domain = domain;
		this.from = from;
		this.to = to;
		this.amount = amount;
		this.prev_key = prev_key;
		this.next_hash = next_hash;
		this.prev_hash = prev_hash;
		this.delegate = delegate;
		this.time = time;
	}
	
	@Override
	public byte[] build()
	{
		Bytes data = new Bytes();
		data.addString64(domain);
		data.addString64(from);
		data.addString64(to);
		data.addDouble(amount);
        data.addString64(prev_key);
        data.addString64(next_hash);
        data.addString64(prev_hash);
        data.addString64(delegate);
        data.addLong(time);
		return data.getBytes();
	}

	@Override
	public void parse(Bytes data) {
		domain = data.readString64();
		from = data.readString64();
		to = data.readString64();
		amount = data.readDouble();
        prev_key = data.readString64();
        next_hash = data.readString64();
        prev_hash = data.readString64();
        delegate = data.readString64();
        time = data.readLong();
	}

    /**
     * Goes through JSON so that every field becomes a string entry in the map; a filled-in token
     * becomes its JSON text.
     */
    public Map<String, String> toMap() {
        final JsonObject body = Utils.gson.toJsonTree(this).getAsJsonObject();
        // Replacing the nested object with its JSON text is needed because the Map<String, String>
        // conversion accepts only primitive values; numbers such as amount come out as text like
        // "5.0", and null fields are left out of the map.
        if (token != null) body.addProperty("token", Utils.gson.toJson(token));
        return Utils.gson.fromJson(body, new TypeToken<Map<String, String>>() {}.getType());
    }
}
