/*
 * Token state kept as a BigArrayCell: build and parse write and read the fields through Bytes in
 * one fixed order, and getId exposes the domain as the identity Top ranks by. The delegate string
 * decides which kind of token it is, and the getters format price, change and difficulty values
 * for display through Format.
 */
package net.tormevia.token.model;

import com.solbevio.gdb.Top;
import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

import net.tormevia.utils.Request;

import org.solsalio.telegram.utils.Format;

public class Token implements BigArrayCell, Top.TopId
{
    public Double price = 0.0;
    public Double price24 = 0.0;
    public Double volume24 = 0.0;
    public Long difficulty = 0L;
    public Double difficulty24 = 0.0;
	public Long created = 0L;

    public String domain;
    public String address;
    public String delegate;
    public Double supply;
    public Double locked_supply;
    public Double mint_reward;

    public boolean isWrapped()
    {
        return Request.parseQuery(delegate).containsKey("a");
    }

	public boolean getIsWrappedToken()
	{
		// Needs both the send prefix and an "&a=" parameter, so a delegate such as
		// "mfm-token/send?d=x&a=y" gives true, while isWrapped checks only that the parsed query
		// has an "a" key.
		return delegate != null && delegate.startsWith("mfm-token/send") && delegate.contains("&a=");
	}

	public boolean getIsMiningToken()
	{
		return delegate != null && delegate.startsWith("mfm-contract/mint");
	}

	public boolean getIsCraftToken()
	{
		return delegate != null && delegate.startsWith("mfm-contract/craft");
	}

	public boolean getIsSimpleToken()
	{
		// Only an empty delegate counts; a null delegate returns false.
		return delegate != null && delegate.isEmpty();
	}

    @Override
    public String getId() { return domain; }


    public String getDomain() {
        return Format.formatDomain(domain);
    }
    public String getFormattedPrice() {
        return Format.formatPrice(price);
    }
    public String getFormattedPrice24() {
        return Format.formatChange(price24);
    }
    public String getFormattedDifficulty() {
        return Format.formatDifficulty(difficulty);
    }
    public String getFormattedDifficulty24() {
        return Format.formatChange(difficulty24);
    }
    /**
     * Market value as price times supply, for example 2.5 times 1000 gives 2500.
     */
    public double getCapitalization() {
        return price * supply;
    }

    public Token() { }

    public Token(String domain, Double supply, String delegate, String address)
    {
        this.domain = domain;
        this.supply = supply;
        this.delegate = delegate;
        this.address = address;
    }

    /**
     * Copies all twelve fields into a new Token; the copied values are immutable boxed numbers and
     * strings, so the two objects can be changed independently.
     */
    @Override
    public Token clone() {
        Token o = new Token();
        o.domain = domain;
        o.address = address;
        o.delegate = delegate;
        o.supply = supply;

        o.price = price;
        o.price24 = price24;
        o.volume24 = volume24;
        o.difficulty = difficulty;
        o.difficulty24 = difficulty24;

        o.locked_supply = locked_supply;
        o.mint_reward = mint_reward;
        o.created = created;
        return o;
	}

    /**
     * The write order here must match the read order in parse, including the address being written
     * with addString32 while the other strings use addString64; reordering or adding a field makes
     * previously stored bytes be misread.
     */
    @Override
    public byte[] build() {
        Bytes data = new Bytes();
        data.addString64(domain);
        data.addString32(address);
        data.addString64(delegate);
        data.addDouble(supply);
        data.addDouble(price);
        data.addDouble(price24);
        data.addDouble(volume24);
        data.addLong(difficulty);
        data.addDouble(difficulty24);
        data.addDouble(locked_supply);
        data.addDouble(mint_reward);
        data.addLong(created);
        return data.getBytes();
    }

    @Override
    public void parse(Bytes data) {
        this.domain = data.readString64();
        this.address = data.readString32();
        this.delegate = data.readString64();
        this.supply = data.readDouble();
        this.price = data.readDouble();
        this.price24 = data.readDouble();
        this.volume24 = data.readDouble();
        this.difficulty = data.readLong();
        this.difficulty24 = data.readDouble();
        this.locked_supply = data.readDouble();
        this.mint_reward = data.readDouble();
        this.created = data.readLong();
    }

}
