/*
 * Mint variant whose reward rate is 10% of locked supply per year.
 */
package net.tormevia.contract;

public class Mint10 extends Mint {
	
	@Override
	double getPercentInYear() {
		return 10d;
	}
	
}
