/*
 * Mint variant whose reward rate is 100% of locked supply per year.
 */
package net.tormevia.contract;

public class Mint100 extends Mint {
	
	@Override
	double getPercentInYear() {
		return 100d;
	}

}
