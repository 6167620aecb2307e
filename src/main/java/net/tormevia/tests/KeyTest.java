/*
 * Writes five empty Transaction objects into a BigMap created with "tests" and "wef34", each under
 * a fixed 64-character hex key, then prints a marker.
 */
package net.tormevia.tests;

import com.solbevio.gdb.BigMap;

import net.tormevia.token.model.Transaction;

public class KeyTest {

	public static void main(String[] args) {
		BigMap<Transaction> tran = new BigMap<>("tests", "wef34", Transaction.class);
		tran.put("ede66c13272f13a4e0000da699a6cdaf3d5eae42bb8d9481c697bf678d827781", new Transaction());
		tran.put("05604b3715985ab9d728086de088f1fef00d68c94f8368b23766b99861dcdd31", new Transaction());
		tran.put("5c62361eb3112c5e4fd8c48252e7c09cdbb7e76dd7311a0cfdac748789a95669", new Transaction());
		tran.put("6270ea88f01adb5bd420d7e709b6918d61d56007f971ade9e6ca1d28f3a69fcf", new Transaction());
		tran.put("d59544976f006124e87f77c398344aaa2d405af79b74fe428041dac12b191234", new Transaction());
		
		// The marker prints only after all five puts return, showing the writes finished without
		// an exception.
		System.out.println("ss");
	}
}
